package belvabex;

import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Gets the current image from the tree's future cache, or loads it and waits, then queues loads of
 * its neighbours.
 */
final class ImagePreloadTask extends ChainedTask {

    final ImageLoadTask owner;

    ImagePreloadTask(final ImageLoadTask owner) {
        this.owner = owner;
    }

    @Override
    public final void loadImages() throws InterruptedException, ExecutionException {
        Future<BufferedImage> future;
        // check if current requested image already in map.
        // if it is, just retrieve it.
        if ((future = owner.tree.imageMap.get(owner.file)) != null) {
            // blocking wait
            owner.image = future.get();
        } else {
            future = owner.tree.pool.submit(new MainImageLoader(this));
            // blocking wait
            owner.image = future.get();
            // The future is stored only after get returns, so a failed load never reaches the map.
            owner.tree.imageMap.put(owner.file, future);
        }
        // check if the next image is in the map. if not, or if it's
        // null which means it didn't load successfully, try again in the thread pool
        if (owner.nextFile != null && (!owner.tree.imageMap.containsKey(owner.nextFile)
                || owner.tree.imageMap.get(owner.nextFile).get() == null)) {
            future = owner.tree.pool.submit(new NextImageLoader(this));
            owner.tree.imageMap.put(owner.nextFile, future);
        }
        // check if the previous image is in the map. if not, or if it's
        // null which means it didn't load successfully, try again in the thread pool
        if (owner.previousFile != null && (!owner.tree.imageMap.containsKey(owner.previousFile)
                || owner.tree.imageMap.get(owner.previousFile).get() == null)) {
            future = owner.tree.pool.submit(new PreviousImageLoader(this));
            owner.tree.imageMap.put(owner.previousFile, future);
        }
    }

    @Override
    protected final void failed(final Throwable e) {
    }
}
