package belvabex;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Loads the current file of the owning ImageLoadTask on a pool thread.
 */
final class MainImageLoader implements Callable<BufferedImage> {

    private ImagePreloadTask owner;

    MainImageLoader(final ImagePreloadTask owner) {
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
        return ImageTree.loadImage(owner.owner.file, null);
    }
}
