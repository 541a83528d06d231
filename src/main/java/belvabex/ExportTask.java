package belvabex;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import swingtask.UserCancelException;

/**
 * Exports the popup's subtree to target with both copy flags set.
 */
final class ExportTask extends BackgroundTask {

    private File target;
    private ExportTreeAction popup;

    ExportTask(ExportTreeAction popup, final JFrame[] dialogs,
            final File target) {
        super(true, dialogs);
        this.popup = popup;
        this.target = target;
    }

    /**
     * Run the image exporter.
     *
     * @return null
     */
    @Override
    protected final Object doInBackground() {
        ImageTree.exportNode(popup.rootPopup.rootNode, target, this,
                true, true, false);
        return null;
    }

    @Override
    protected final void done(final Object z) {
    }

    @Override
    protected final void failed(final Throwable e) {
        // A user cancel ends quietly; any other failure is reported.
        if (e instanceof UserCancelException) {
            return;
        }
        e.printStackTrace();
        JOptionPane.showMessageDialog(BelvaBex.mainFrame,
                "Internal Error. The export did not complete.", "Error",
                JOptionPane.ERROR_MESSAGE);
    }
}
