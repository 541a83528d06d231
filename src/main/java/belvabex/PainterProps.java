package belvabex;

/**
 * What a painter reads about the image it paints over: the rectangle the image fills on the
 * graphics, where it is drawn, the file and folder names, and the size of the source image.
 */
public class PainterProps {

    /** image rectangle on the graphics the painter gets */
    public int x, y, width, height;
    /** true when painting a thumbnail button */
    public boolean thumbnail;
    /** true when painting the hover preview of a thumbnail */
    public boolean preview;
    /** true when painting in the full-screen slide show */
    public boolean slideShow;
    /** true when the thumbnail being painted is selected */
    public boolean selected;
    /**
     * Name of the painted file and of its folder.
     */
    public String fileName, folder;
    /** size of the image as loaded, before any scaling */
    public int sourceWidth, sourceHeight;

    /**
     * Fills every field. An export passes false for all four flags.
     */
    public void configure(int x, int y, int width, int height, boolean thumbnail, boolean preview,
            boolean slideShow, boolean selected, String fileName, String folder,
            int sourceWidth, int sourceHeight) {
        // Every field is overwritten, so a reused instance keeps no stale flags. Example: a
        // 4000x3000 photo drawn as a 200x150 thumbnail has width 200 and sourceWidth 4000, a scale
        // of 200/4000 = 0.05.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.thumbnail = thumbnail;
        this.preview = preview;
        this.slideShow = slideShow;
        this.selected = selected;
        this.fileName = fileName;
        this.folder = folder;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
    }
}
