package belvabex;

import java.util.ArrayList;

public final class ImageFile
{
    public String name;
    public String path;
    public String label;
    public String tooltip;
    public boolean hasWidth;
    public boolean hasHeight;
    public boolean hasDepth;
    public boolean hasDate;
    public ArrayList<String> tags;
    public boolean isSettingsFile;
    
    public ImageFile(String n, String p, String l, String t, String w, String h, String d, ArrayList<String> tagArray, String date) {
        name = n;
        path = p;
        label = l;
        tooltip = t;
        // "-" marks a missing value. Any other string, even an empty one, counts as present. A
        // null argument throws.
        hasWidth = !w.equals("-");
        hasHeight = !h.equals("-");
        hasDepth = !d.equals("-");
        hasDate = !date.equals("-");
        tags = tagArray;
        // Any path that contains ".belvabex" anywhere counts as a settings file.
        isSettingsFile = p.indexOf(".belvabex") != -1;
    }

    @Override
    public final String toString() {
        return name;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean b = false;
        if (obj instanceof ImageFile) {
            ImageFile imageFile = (ImageFile)obj;
            b = imageFile.name.equals(name) && imageFile.path.equals(path);
        }
        return b;
    }

    @Override
    public final int hashCode() {
        // Example: if name and path both hash to 0, the result is (77 + 0) * 11 + 0 = 847.
        return (77 + ((name != null) ? name.hashCode() : 0)) * 11 + ((path != null) ? path.hashCode() : 0);
    }
}
