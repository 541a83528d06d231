/*
 * Runs as a BackgroundTask: gathers the folder and file name of each button's image.
 */
package belvabex;

import java.util.List;

import javax.swing.JFrame;

/**
 * Runs the script command of the action on the files of its buttons.
 */
final class ImageActionTask extends BackgroundTask {

	private final ImageTaskAction action;

	ImageActionTask(ImageTaskAction action, JFrame frame) {
		super(frame);
		this.action = action;
	}

	@Override
	protected Object doInBackground() {
		List<?> buttons = action.buttons;
		SelectedItem[] items = new SelectedItem[buttons.size()];
		for (int i = 0; i < items.length; i++) {
			ImageFile data = ((ImageButton) buttons.get(i)).data;
			items[i] = new SelectedItem(data.folder, data.fileName);
		}
		// The command is the first element of the entry registered under the action's key.
		Command command = (Command) BelvaBex.commands.get(action.key)[0];
		// With an exclusive engine, this keeps the command from running alongside other script
		// code.
		ExecutionLock.runExclusive(() -> command.execute(items, action.key, action.mode));
		return null;
	}
}
