package belvabex;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * A drawing surface for scripts: a copy of an image that a script draws on with Java2D, for
 * instance in a JSImagePainter's query.
 */
public class PGCanvas
{
    private final BufferedImage image;

    public PGCanvas(BufferedImage source)
    {
        // Always ARGB, whatever the source's type, so scripts can draw translucent colours.
        // Drawing on the canvas never changes the source.
        image = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(source, 0, 0, null);
        // This graphics is only for the copy. getGraphics hands out new ones.
        g.dispose();
    }

    /**
     * A new antialiased graphics on the canvas; the script disposes of it when done.
     */
    public Graphics2D getGraphics()
    {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    public BufferedImage getImage()
    {
        // This is the live canvas, not a copy. Drawing after this call also changes the returned
        // image.
        return image;
    }
}
