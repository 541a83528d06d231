/*
 * Swing action that, while no tree build is running, asks for a destination folder starting at the
 * saved root folder, remembers the choice and starts a TreeCopyTask owned by the main frame.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

class CopyTreeAction extends AbstractAction {
	final RootPopup rootPopup;
	CopyTreeAction(RootPopup rootPopup, String text) {
		super(text);
		this.rootPopup = rootPopup;
	}
	public void actionPerformed(ActionEvent event) {
		if (BelvaBex.buildingTree) {
			JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Tree build in progress. Operation not allowed.");
			return;
		}
		File copyFolder = rootPopup.tree.selectDestination(BelvaBex.toFile(AppPrefs.getInstance().getRootFolder()));
		// A null folder means the chooser was cancelled or the choice was rejected.
		if (copyFolder == null)
			return;
		BelvaBex.rememberImageFolder(copyFolder);
		TreeCopyTask task = new TreeCopyTask(this, new JFrame[]{BelvaBex.mainFrame}, copyFolder);
		task.start();
	}
}
