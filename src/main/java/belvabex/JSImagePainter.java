package belvabex;

import java.awt.image.BufferedImage;
import java.util.function.Function;

/**
 * A caching painter whose query is a script function. It gets the full-size image and returns
 * what is painted over it, typically the image of a PGCanvas drawn on.
 */
public class JSImagePainter extends CachingPainter
{
    private final Function<BufferedImage, Object> function;

    public JSImagePainter(Function<BufferedImage, Object> function)
    {
        this.function = function;
    }

    /**
     * Gets the full-size image. Whatever the function returns is the query result that is painted
     * over it.
     */
    @Override
    public Object query(BufferedImage image)
    {
        return function.apply(image);
    }
}
