package belvabex;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A painter whose costly part, query, runs once per source image. Its result is kept while the
 * image is in use and painted from on every repaint.
 */
public abstract class CachingPainter implements Painter
{
    // keyed by image identity; an entry goes when its image is no longer referenced
    private final Map<BufferedImage, Object> results = Collections.synchronizedMap(new WeakHashMap<BufferedImage, Object>());

    /**
     * Computes what is painted over the image, from the full-size image.
     */
    public abstract Object query(BufferedImage image);

    /**
     * Paints the query's result over the image that lies at props' rectangle. An image result is
     * drawn scaled to that rectangle; other results draw nothing unless a subclass paints them.
     */
    public void paintResult(Graphics2D g, Object result, BufferedImage image, PainterProps props)
    {
        // Non-image results, including null, paint nothing here.
        if (!(result instanceof BufferedImage)) return;
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // A null observer is enough because a BufferedImage is already fully loaded.
        g.drawImage((BufferedImage) result, props.x, props.y, props.width, props.height, null);
    }

    @Override
    public void paint(Graphics2D g, BufferedImage image, BufferedImage original, PainterProps props)
    {
        Object result;
        // containsKey rather than a null check on get, so a null query result is kept too and
        // query is not run again.
        if (results.containsKey(original)) result = results.get(original);
        else {
            // Queried on the full-size original, not the possibly scaled image, and cached under
            // that same key.
            result = query(original);
            results.put(original, result);
        }
        paintResult(g, result, image, props);
    }
}
