package belvabex;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Popup item that runs the command identified by key and section.
 */
class FolderCommandAction extends AbstractAction {
	final String key, section;
	final RootPopup rootPopup;

	FolderCommandAction(RootPopup rootPopup, String text, String key, String section) {
		super(text);
		this.rootPopup = rootPopup;
		this.key = key;
		this.section = section;
	}

	/**
	 * The key and section are kept on this action so the command task can read them.
	 */
	public void actionPerformed(ActionEvent event) {
		// The task reads key, section and rootPopup from this action.
		CommandExecuteTask task = new CommandExecuteTask(this, BelvaBex.mainFrame);
		task.start();
	}
}
