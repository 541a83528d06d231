package belvabex;

import java.util.ArrayList;

public final class ImageFile
{
    public String fileName;
    public String folder;
    public String orientation;
    public String fileType;
    public boolean hasPreview;
    public boolean hasJpgFromRaw;
    public boolean hasThumbnail;
    public boolean hasPicture;
    public ArrayList<String> tags;
    public boolean isSettingsFile;
    
    public ImageFile(String n, String p, String l, String t, String w, String h, String d, ArrayList<String> tagArray, String date) {
        fileName = n;
        folder = p;
        orientation = l;
        fileType = t;
        // "-" marks a missing value. Any other string, even an empty one, counts as present. A
        // null argument throws.
        hasPreview = !w.equals("-");
        hasJpgFromRaw = !h.equals("-");
        hasThumbnail = !d.equals("-");
        hasPicture = !date.equals("-");
        tags = tagArray;
        // Any path that contains ".belvabex" anywhere counts as a settings file.
        isSettingsFile = p.indexOf(".belvabex") != -1;
    }

    @Override
    public final String toString() {
        return fileName;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean b = false;
        if (obj instanceof ImageFile) {
            ImageFile imageFile = (ImageFile)obj;
            b = imageFile.fileName.equals(fileName) && imageFile.folder.equals(folder);
        }
        return b;
    }

    @Override
    public final int hashCode() {
        // Example: if fileName and folder both hash to 0, the result is (77 + 0) * 11 + 0 = 847.
        return (77 + ((fileName != null) ? fileName.hashCode() : 0)) * 11 + ((folder != null) ? folder.hashCode() : 0);
    }
}
