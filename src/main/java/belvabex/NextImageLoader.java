package belvabex;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Loads the next file of the owning ImageLoadTask so it is cached before the user moves forward.
 */
final class NextImageLoader implements Callable<BufferedImage> {

    private ImagePreloadTask owner;

    NextImageLoader(final ImagePreloadTask owner) {
        this.owner = owner;
    }

    /**
     * Run the image loader. In the case where the image is corrupt or cannot be
     * loaded, it throws IOException.
     *
     * @return a buffered image
     * @throws IOException if the image can't be loaded
     */
    @Override
    public final BufferedImage call() throws IOException {
        return ImageTree.loadImage(owner.owner.nextFile, null);
    }
}
