/*
 * Exports the tree below the popup's root node to the target file in the background, calling
 * exportNode with the first two flags set. A user cancel ends it silently; any other failure
 * prints the stack trace and shows an error dialog.
 */
package belvabex;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import swingtask.UserCancelException;

final class ExportTask extends BackgroundTask {

    private File target;
    private ExportTreeAction action;

    ExportTask(ExportTreeAction action, final JFrame[] dialogs,
            final File target) {
        super(true, dialogs);
        this.action = action;
        this.target = target;
    }

    /**
     * Run the image exporter.
     *
     * @return null
     */
    @Override
    protected final Object doInBackground() {
        ImageTree.exportNode(action.rootPopup.rootNode, target, this,
                true, true, false);
        return null;
    }

    @Override
    protected final void done(final Object result) {
    }

    @Override
    protected final void failed(final Throwable e) {
        // A cancel by the user produces no dialog.
        if (e instanceof UserCancelException) {
            return;
        }
        e.printStackTrace();
        JOptionPane.showMessageDialog(BelvaBex.mainFrame,
                "Internal Error. The export did not complete.", "Error",
                JOptionPane.ERROR_MESSAGE);
    }
}
