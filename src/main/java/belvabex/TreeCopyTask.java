/*
 * Copies the tree below the popup's root node to the target file in the background, through the
 * same exportNode call as the export task but with all three flags cleared. A user cancel ends
 * quietly, and other failures print the stack trace and show an error dialog.
 */
package belvabex;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import swingtask.UserCancelException;

final class TreeCopyTask extends BackgroundTask {

    private File target;
    private CopyTreeAction action;

    TreeCopyTask(CopyTreeAction action, final JFrame[] dialogs,
            final File target) {
        super(true, dialogs);
        this.action = action;
        this.target = target;
    }

    /**
     * Run the image copier.
     *
     * @return null
     */
    @Override
    protected final Object doInBackground() {
        ImageTree.exportNode(action.rootPopup.rootNode, target, this,
                false, false, false);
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
                "Internal Error. The tree copy did not complete.", "Error",
                JOptionPane.ERROR_MESSAGE);
    }
}
