/*
 * Runs one folder command off the event thread. The items under the popup's node are gathered
 * first. Then the command object stored at index 0 of the key's entry executes them with the
 * action's key and section, holding a shared lock while the script engine is in exclusive mode.
 */
package belvabex;

import java.util.ArrayList;

import javax.swing.JFrame;

import swingtask.UserCancelException;

/**
 * Collects the items under the popup's node and runs the command registered under the action's key.
 */
final class CommandExecuteTask extends BackgroundTask {

    private FolderCommandAction action;

    CommandExecuteTask(FolderCommandAction action, final JFrame... dialogs) {
        super(dialogs);
        this.action = action;
    }

    @Override
    protected final Object doInBackground() throws UserCancelException {
        ArrayList<SelectedItem> items = new ArrayList<>();
        ImageTree.collectItems(action.rootPopup.rootNode, this, items);
        // wrap in synchronized block for exclusive mode
        if (BelvaBex.scriptEngine instanceof ExclusiveMode) {
            // Commands then run one at a time among all callers that synchronize on
            // ExecutionLock.lock; otherwise executions may overlap.
            synchronized (ExecutionLock.lock) {
                ((Command) BelvaBex.commands.get(action.key)[0]).execute(
                        items.toArray(new SelectedItem[items.size()]),
                        action.key, action.section);
            }
        } else {
            ((Command) BelvaBex.commands.get(action.key)[0]).execute(
                        items.toArray(new SelectedItem[items.size()]),
                        action.key, action.section);
        }
        return null;
    }
}
