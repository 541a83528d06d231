package belvabex;

import java.io.File;

import javax.swing.JFrame;

/**
 * Copies the files of the action's buttons into a folder. A name already taken by another file
 * gets a numeric suffix, and a file already there with the same content is skipped.
 */
final class SingleFileTask extends BackgroundTask {

	private final SingleFileAction action;
	private final File target;

	SingleFileTask(SingleFileAction action, JFrame frame, File target) {
		super(true, frame);
		this.action = action;
		this.target = target;
	}

	@Override
	protected Object doInBackground() {
		// Exported in button order. Every entry must be an ImageButton, or the cast throws
		// ClassCastException and the task stops.
		for (Object button : action.buttons)
			ImageTree.exportNode(((ImageButton) button).node, target, this, false, false, true);
		// There is no result; the copied files are the effect.
		return null;
	}
}
