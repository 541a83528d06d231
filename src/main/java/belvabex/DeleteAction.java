/*
 * Deletes the files behind the selected buttons after a Yes/No confirmation. The delete mode
 * preference decides whether DeleteFilesTask runs in destroy mode.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class DeleteAction extends AbstractAction {

	final List buttons;
	final MultiImagePopup popup;
	
	DeleteAction(MultiImagePopup popup, String name, List buttons) {
		super(name);
		this.popup = popup;
		this.buttons = buttons;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		final boolean destroy;
		// The mode is read when the action fires, so a changed preference applies to the next
		// delete.
		destroy = AppPrefs.getInstance().getDeleteMode()
				.equals(BelvaBex.DELETE_DESTROY);

		final Object options[] = { "Yes", "No" };

		final int confirmation = JOptionPane.showOptionDialog(BelvaBex.mainFrame,
				"Are you sure you want to delete " + buttons.size() + " files?",
				"Delete", JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE, null, options,
				options[1]);

		// Index 0 is "Yes". "No" returns 1 and closing the dialog returns -1, and both cancel.
		if (confirmation != 0)
			return;

		(new DeleteFilesTask(this, BelvaBex.mainFrame, destroy)).start();

	}
}
