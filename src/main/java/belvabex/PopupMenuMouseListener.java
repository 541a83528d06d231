package belvabex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Selects the tree row under a right-button press, so that the popup menu opened for that press
 * works on the row the user pointed at.
 */
public class PopupMenuMouseListener extends MouseAdapter {

	@Override
	public void mousePressed(MouseEvent e) {
		if (!SwingUtilities.isRightMouseButton(e))
			return;
		JTree tree = (JTree) e.getSource();
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		// A press on an already selected row keeps a multi-row selection. A press on empty space
		// leaves the selection as it is.
		if (path != null && !tree.isPathSelected(path))
			tree.setSelectionPath(path);
	}
}
