package belvabex;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Draws over an image. Scripts pass a JS function here, so this stays a single-method interface.
 * image is the image as drawn (possibly scaled), original the full-size one, and props says where
 * the image lies on g and which file it shows.
 */
public interface Painter {

    /**
     * Draw in g's coordinates. There the image fills props.x, props.y, props.width by
     * props.height, which can differ from original's size.
     */
    void paint(Graphics2D g, BufferedImage image, BufferedImage original, PainterProps props);
}
