/*
 * Handles the mouse for a preview popup. A press hides the popup and passes the click to the
 * owning task's button, and leaving the popup hides it.
 */
package belvabex;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;

final class PopupMouseHandler implements MouseListener {
	private JPopupMenu popup;
	private ImagePreviewTask owner;
	
	PopupMouseHandler(ImagePreviewTask owner, JPopupMenu popup) {
		this.owner = owner;
		this.popup = popup;
	}

	@Override
	public final void mouseClicked(MouseEvent e) {
	}

	@Override
	public final void mousePressed(MouseEvent evt) {

		// The popup is hidden first so it is gone before the button's click handling runs.
		popup.setVisible(false);
		// dispatch to button
		ImageButton.handleClick(owner.button);
	}

	@Override
	public final void mouseReleased(MouseEvent evt) {
	}

	@Override
	public final void mouseEntered(MouseEvent evt) {
		// mouse is over popup, nothing to do
	}

	@Override
	public final void mouseExited(MouseEvent evt) {
		popup.setVisible(false);
	}
}
