package belvabex;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * A caching painter whose query, written by a script, returns an image or a PGCanvas made from
 * the full-size image. That image is drawn over the shown image, scaled to its rectangle.
 */
public abstract class JSImagePainter extends CachingPainter
{
    @Override
    public void paintResult(Graphics2D g, Object result, BufferedImage image, PainterProps props)
    {
        if (result instanceof PGCanvas) result = ((PGCanvas) result).getImage();
        if (!(result instanceof BufferedImage)) return;
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage((BufferedImage) result, props.x, props.y, props.width, props.height, null);
    }
}
