package belvabex;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Loads the previous file of the owning ImageLoadTask so it is cached before the user steps back.
 */
final class PreviousImageLoader implements Callable<BufferedImage> {

    private ImagePreloadTask owner;

    PreviousImageLoader(final ImagePreloadTask owner) {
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
        return ImageTree.loadImage(owner.owner.previousFile, null);
    }
}
