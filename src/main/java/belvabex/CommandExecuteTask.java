package belvabex;

import java.util.ArrayList;

import javax.swing.JFrame;

import swingtask.UserCancelException;

/**
 * Collects the items under the popup's node and runs the command registered under the popup's key.
 */
final class CommandExecuteTask extends BackgroundTask {

    private FolderCommandAction popup;

    CommandExecuteTask(FolderCommandAction popup, final JFrame... dialogs) {
        super(dialogs);
        this.popup = popup;
    }

    @Override
    protected final Object doInBackground() throws UserCancelException {
        ArrayList<SelectedItem> items = new ArrayList<>();
        ImageTree.collectItems(popup.rootPopup.rootNode, this, items);
        // wrap in synchronized block for exclusive mode
        if (BelvaBex.scriptEngine instanceof ExclusiveMode) {
            synchronized (ExecutionLock.lock) {
                ((Command) BelvaBex.commands.get(popup.key)[0]).execute(
                        items.toArray(new SelectedItem[items.size()]),
                        popup.key, popup.message);
            }
        } else {
            ((Command) BelvaBex.commands.get(popup.key)[0]).execute(
                        items.toArray(new SelectedItem[items.size()]),
                        popup.key, popup.message);
        }
        return null;
    }
}
