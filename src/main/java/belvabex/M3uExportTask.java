package belvabex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;

import swingtask.UserCancelException;

/**
 * Writes every image under the popup's node to an M3U playlist. pathType 0 writes absolute paths,
 * 1 paths relative to the playlist's folder.
 */
final class M3uExportTask extends BackgroundTask {

    private FolderPlaylistAction action;
    private File file;
    private int pathType;

    M3uExportTask(FolderPlaylistAction action, final JFrame[] dialogs,
            final File file, final int pathType) {
        super(true, dialogs);
        this.action = action;
        this.file = file;
        this.pathType = pathType;
    }

    /**
     * Collects the entries first, so a cancel leaves any existing playlist untouched.
     *
     * @return null
     */
    @Override
    protected final Object doInBackground() throws IOException, UserCancelException {
        StringBuilder data = new StringBuilder();
        // The whole playlist is built in memory before the file is opened. A walk that is
        // cancelled or fails therefore never reaches the FileOutputStream.
        ImageTree.writePlaylistEntries(action.rootPopup.rootNode, file, this, false, data, pathType);
        // Opening truncates an existing playlist. The file is always written as UTF-8, and the
        // writer is closed even when writing fails.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(data.toString());
        }
        return null;
    }
}
