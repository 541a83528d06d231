package belvabex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JFrame;

/**
 * Loads the exif data and the image of a file.
 */
final class ImageExifLoadTask extends BackgroundTask {

    private BufferedImage image;
    private ImageFile file;
    private List<String> exifLines;

    ImageExifLoadTask(final JFrame[] dialogs, final ImageFile file) {
        super(dialogs);
        this.file = file;
    }

    @Override
    protected final Object doInBackground() throws IOException {
        // Compressed .xz files are decompressed before reading; a file already shown in the exif
        // pane is skipped.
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
        // clear the exif pane's current file
        ExifPane.getInstance().setFile(null);
        // An image that cannot be read leaves image null and still shows the exif; the IOException
        // is swallowed.
        try {
            image = ImageTree.loadImage(file, null);
        } catch (IOException e) {
        }
        return null;
    }

    @Override
    protected final void done(final Object result) {
        // in the case of an image with no exif, this will assume
        // that an exif was previously displayed and clear it
        MainPane.getInstance().showThumbOrImage(false, null, file);
        if (exifLines != null) {
            ExifPane.getInstance().showExif(exifLines, file);
        }
        ImagePanel.getInstance().showImage(image, true, false, file);
    }

    @Override
    protected final void failed(final Throwable e) {
    }
}
