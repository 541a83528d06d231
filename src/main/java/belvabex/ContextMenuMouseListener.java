/*
 * Builds a new Cut/Copy/Paste popup for whichever text component got the popup-trigger mouse
 * event, enabling each item from that field's selection and editability.
 */
package belvabex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Cut, copy and paste menu for a text field, shown on the platform's popup trigger.
 */
public class ContextMenuMouseListener extends MouseAdapter {

	/**
	 * Both press and release are checked because platforms differ on which of the two events is
	 * the popup trigger.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		showMenu(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showMenu(e);
	}

	private void showMenu(MouseEvent e) {
		if (!e.isPopupTrigger() || !(e.getSource() instanceof JTextComponent))
			return;
		final JTextComponent field = (JTextComponent) e.getSource();
		field.requestFocus();
		// With nothing selected only Paste can be enabled, and a read-only field also has Paste
		// disabled, leaving just Copy when text is selected.
		boolean selection = field.getSelectedText() != null;
		JPopupMenu menu = new JPopupMenu();
		JMenuItem cut = menu.add("Cut");
		cut.addActionListener(ae -> field.cut());
		cut.setEnabled(selection && field.isEditable());
		JMenuItem copy = menu.add("Copy");
		copy.addActionListener(ae -> field.copy());
		copy.setEnabled(selection);
		JMenuItem paste = menu.add("Paste");
		paste.addActionListener(ae -> field.paste());
		paste.setEnabled(field.isEditable());
		menu.show(field, e.getX(), e.getY());
	}
}
