package belvabex;

import java.io.IOException;

import javax.swing.JFrame;

/**
 * Reloads ExifTool tags and groups in the background; the old tags are cleared first so stale
 * entries don't remain.
 */
final class ExifToolLoadTask extends BackgroundTask {

    ExifToolLoadTask(final JFrame... dialogs) {
        super(false, dialogs);
    }

    /**
     * Load the ExifTool tags.
     *
     * @return null
     * @throws IOException if initialisation can't complete
     */
    @Override
    protected final Object doInBackground() throws IOException {
        setMessage("Loading ExifTool Tags");
        BelvaBex.tagMap.clear();
        BelvaBex.loadExifToolTags();
        BelvaBex.loadExifToolGroups();
        return null;
    }
}
