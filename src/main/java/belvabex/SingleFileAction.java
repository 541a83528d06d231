/*
 * Asks for a destination folder, starting at the root folder preference. When one is chosen, it
 * remembers the folder and starts a SingleFileTask for it.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;

class SingleFileAction extends AbstractAction {

	final List buttons;
	final MultiImagePopup popup;
	
	SingleFileAction(MultiImagePopup popup, String name, List buttons) {
		super(name);
		this.popup = popup;
		this.buttons = buttons;
	}

	@Override
	public void actionPerformed(ActionEvent actionevent) {
		final File f = ImageTree.getInstance().selectDestination(BelvaBex.toFile(AppPrefs.getInstance().getRootFolder()));

		// A null result means the chooser was cancelled, so nothing is remembered or started.
		if (f != null) {
			BelvaBex.rememberImageFolder(f);
			(new SingleFileTask(this, BelvaBex.mainFrame, f)).start();
		}
	}
}
