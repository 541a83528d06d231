/*
 * Starts an AboutTask for this action, with its popup and button list, against the main frame
 * whenever the action fires.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

class AboutAction extends AbstractAction {
	
	final List buttons;
	final MultiImagePopup popup;
	
	AboutAction(MultiImagePopup popup, String name, List buttons) {
		super(name);
		this.popup = popup;
		this.buttons = buttons;
	}

	public void actionPerformed(ActionEvent e) {
		(new AboutTask(this, BelvaBex.mainFrame)).start();
	}
}
