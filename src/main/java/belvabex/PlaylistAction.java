/*
 * Asks for an m3u file and whether paths should be absolute or relative. It then starts a
 * PlaylistTask with the chosen option index and file.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class PlaylistAction extends AbstractAction {


	final List buttons;
	final MultiImagePopup popup;
	
	PlaylistAction(MultiImagePopup popup, String name, List buttons) {
		super(name);
		this.popup = popup;
		this.buttons = buttons;
	}
	public void actionPerformed(ActionEvent e) {
		final File playlistFile = ImageTree.getInstance().chooseM3uFile();
		// A null file means the chooser was cancelled, and nothing is written.
		if (playlistFile == null)
			return;

		final Object options[] = { "Absolute Paths", "Relative Paths" };
		int opt;
		// The option index goes to the task: 0 means absolute paths and 1 means relative paths.
		// Closing the dialog returns CLOSED_OPTION and aborts.
		if ((opt = JOptionPane.showOptionDialog(BelvaBex.mainFrame,
				"Select how you want the file paths to be saved.",
				"Playlist Type", JOptionPane.YES_NO_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, options,
				"Absolute")) == JOptionPane.CLOSED_OPTION) {
			return;
		}
		

		PlaylistTask create = new PlaylistTask(
				this, BelvaBex.mainFrame, opt, playlistFile);
		create.start();

	}
}
