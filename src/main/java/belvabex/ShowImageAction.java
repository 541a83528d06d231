/*
 * Starts a slideshow over all the selected buttons, beginning with the first button's image.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

class ShowImageAction
		extends
		AbstractAction {
	final List buttons;
	final MultiImagePopup popup;
	
	ShowImageAction(MultiImagePopup popup, String name, List buttons) {
		super(name);
		this.popup = popup;
		this.buttons = buttons;
	}
	public void actionPerformed(ActionEvent e) {
		// The button list must not be empty, since its first element is read directly.
		ImageTree.getInstance().startSlideShow(null,
				((ImageButton) buttons.get(0)).data, buttons, false);
	}
}
