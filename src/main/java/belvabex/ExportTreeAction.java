/*
 * Swing action that, while no tree build is running, asks for a folder starting at the saved
 * export folder, remembers it as the new export folder and starts an ExportTask for it.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

class ExportTreeAction extends AbstractAction {
	final RootPopup rootPopup;
	ExportTreeAction(RootPopup rootPopup, String text) {
		super(text);
		this.rootPopup = rootPopup;
	}
	public void actionPerformed(ActionEvent event) {
		if (BelvaBex.buildingTree) {
			JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Tree build in progress. Operation not allowed.");
			return;
		}
		File exportFolder = rootPopup.tree.selectDestination(BelvaBex.toFile(AppPrefs.getInstance().getExportFolder()));
		// Null comes back on cancel or on a rejected choice, and then nothing is remembered or
		// started.
		if (exportFolder == null)
			return;
		BelvaBex.rememberExportFolder(exportFolder);
		ExportTask task = new ExportTask(this, new JFrame[]{BelvaBex.mainFrame}, exportFolder);
		task.start();
	}
}
