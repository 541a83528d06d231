package belvabex;

import java.io.File;
import java.text.MessageFormat;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Save chooser that adds ".m3u" to the typed name before it checks for an existing file and asks
 * to overwrite.
 */
class PlaylistFileChooser extends JFileChooser {
	public void approveSelection() {
		File selectedFile = getSelectedFile();
		// The check ignores case, so "list.M3U" is kept as typed. "list" becomes "list.m3u" in the
		// same folder.
		if (!selectedFile.getName().toLowerCase().endsWith(".m3u"))
			selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + ".m3u");
		if (selectedFile.exists()) {
			int response = JOptionPane.showConfirmDialog(this,
					MessageFormat.format("The file \"{0}\" already exists!\n" +
							"Do you want to replace it?", selectedFile.getName()),
					getDialogTitle(),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			// Anything but Yes, closing the question too, returns without calling super and keeps the
			// dialog open so another name can be picked.
			if (response != JOptionPane.YES_OPTION)
				return;
		}
		// Reached only for a new name or a confirmed overwrite.
		super.approveSelection();
	}
}
