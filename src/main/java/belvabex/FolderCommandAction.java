package belvabex;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class FolderCommandAction extends AbstractAction {
	final ImageTree tree;
	final String key, message;
	final RootPopup rootPopup;

	FolderCommandAction(RootPopup rootPopup, String text, ImageTree tree, String key, String message) {
		super(text);
		this.rootPopup = rootPopup;
		this.tree = tree;
		this.key = key;
		this.message = message;
	}

	/**
	 * The key and message are kept on this action so the command task can read them.
	 */
	public void actionPerformed(ActionEvent event) {
		CommandExecuteTask task = new CommandExecuteTask(this, BelvaBex.mainFrame);
		task.start();
	}
}
