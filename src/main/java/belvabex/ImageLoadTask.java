package belvabex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Reads the exif of one file and loads its image through the preload task, which also queues the
 * next and previous images into the shared cache.
 */
final class ImageLoadTask extends BackgroundTask {

    final ImageTree tree;
    final ImageFile file;
    final ImageFile nextFile;
    final ImageFile previousFile;
    BufferedImage image;
    private List<String> exifLines;

    ImageLoadTask(final ImageTree tree, final JFrame[] dialogs, final ImageFile file,
            final ImageFile nextFile, final ImageFile previousFile) {
        super(dialogs);
        this.tree = tree;
        this.file = file;
        this.nextFile = nextFile;
        this.previousFile = previousFile;
    }

    @Override
    protected final Object doInBackground() throws IOException {
        // the preload task submits the image loading tasks to the pool
        ImagePreloadTask preloadTask = new ImagePreloadTask(this);
        // Compressed .xz files are decompressed before their exif is read; other files are read
        // straight from disk.
        if (!file.fileName.endsWith(".xz")) {
            // optimisation. If already loaded, don't do it again.
            if (!file.equals(ExifPane.getInstance().getFile())) {
                exifLines = ImageLoader.readExif(new File(file.folder, file.fileName));
            }
        } else {
            // optimisation. If already loaded, don't do it again.
            if (!file.equals(ExifPane.getInstance().getFile())) {
                exifLines = ImageLoader.readExif(ImageTree.extractXz(file));
            }
        }
        launchNextTask(preloadTask);
        // start the first queued task
        // Allows one queued task to run at a time and starts the first one, which is the preload
        // task added just above.
        synchronized (lock) {
            runningCount = 0;
            maxRunning = 1;
            if (queuedTasks != null) {
                if (queuedTasks.size() > 0) {
                    ((Thread) queuedTasks.get(0)).start();
                    runningCount++;
                }
            }
        }
        waitForTasks();
        // clear the exif pane's current file
        ExifPane.getInstance().setFile(null);
        return null;
    }

    @Override
    protected final void done(final Object obj) {
        // in the case of an image with no exif, this will assume
        // that an exif was previously displayed and clear it
        MainPane.getInstance().showThumbOrImage(false, null, file);
        if (exifLines != null) {
            ExifPane.getInstance().showExif(exifLines, file);
        }
        // image stays null if loading did not assign it.
        ImagePanel.getInstance().showImage(image, true, false, file);
    }

    @Override
    protected final void failed(final Throwable e) {
        e.printStackTrace();
        String msg = e.getMessage() != null ? e.getMessage() : "";
        JOptionPane.showMessageDialog(BelvaBex.mainFrame,
                "Error getting Exif data.\n" + msg);
    }
}
