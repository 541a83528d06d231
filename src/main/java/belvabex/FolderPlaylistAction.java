/*
 * Asks for an .m3u playlist file, then whether its entries should hold absolute or relative paths,
 * and starts an M3uExportTask with the file and that choice as its path type.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

class FolderPlaylistAction extends AbstractAction {
	final RootPopup rootPopup;
	FolderPlaylistAction(RootPopup rootPopup, String text) {
		super(text);
		this.rootPopup = rootPopup;
	}
	public void actionPerformed(ActionEvent event) {
		// chooseM3uFile returns null when the dialog is cancelled or an existing file is not to be
		// replaced, which ends the action before the path question is asked.
		final File metaFile = rootPopup.tree.chooseM3uFile();
		if (metaFile == null)
			return;
		Object options[] = new Object[]{"Absolute Paths", "Relative Paths"};
		int selected = JOptionPane.showOptionDialog(BelvaBex.mainFrame,
				"Select how you want the file paths to be saved.",
				"Playlist Type",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.PLAIN_MESSAGE,
				null,
				options,
				"Absolute");
		// CLOSED_OPTION means the dialog was closed; otherwise 0 means absolute paths and 1 means
		// relative paths, the same values used as pathType.
		if (selected == JOptionPane.CLOSED_OPTION)
			return;
		M3uExportTask task = new M3uExportTask(this, new JFrame[]{BelvaBex.mainFrame}, metaFile, selected);
		task.start();
	}
}
