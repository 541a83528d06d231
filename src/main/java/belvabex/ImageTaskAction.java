/*
 * Stores a key and a mode together with the popup and button list, then starts an ImageActionTask
 * that reads them.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

class ImageTaskAction
		extends
		AbstractAction {
	
	final List buttons;
	final MultiImagePopup popup;

	final String key, mode;

	ImageTaskAction(MultiImagePopup popup, String name, List buttons, String key, String mode) {
		super(name);
		this.popup = popup;
		this.buttons = buttons;
		this.key = key;
		this.mode = mode;
	}

	public void actionPerformed(ActionEvent e) {
		(new ImageActionTask(this, BelvaBex.mainFrame)).start();
	}
}
