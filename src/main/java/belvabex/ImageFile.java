/*
 * Holds one image entry. The constructor turns each marker string into a flag, where exactly "-"
 * means absent, and keeps the name, folder, orientation, type and tag list as given. Equality and
 * hashing use only fileName and folder, so two entries for the same file in the same folder are
 * equal even when their tags or flags differ. toString shows the file name alone.
 */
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
    
    public ImageFile(String fileName, String folder, String orientation, String fileType, String preview, String jpgFromRaw, String thumbnail, ArrayList<String> tags, String picture) {
        this.fileName = fileName;
        this.folder = folder;
        this.orientation = orientation;
        this.fileType = fileType;
        // All four marker arguments must be non-null because equals is called on each; any value
        // other than "-" sets its flag, so "yes" gives true.
        hasPreview = !preview.equals("-");
        hasJpgFromRaw = !jpgFromRaw.equals("-");
        hasThumbnail = !thumbnail.equals("-");
        hasPicture = !picture.equals("-");
        this.tags = tags;
        // Any path that contains ".belvabex" anywhere counts as a settings file.
        isSettingsFile = folder.indexOf(".belvabex") != -1;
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
            // Only the argument's fields are dereferenced here, so the argument's fileName and
            // folder must be non-null.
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
