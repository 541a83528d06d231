/*
 * Handles mouse presses on the image tree. A popup trigger opens a folder popup or an image popup
 * for the node under the pointer, and a plain click on the node already selected refreshes the
 * main pane when the pane shows the other view.
 */
package belvabex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

final class TreeMouseListener extends MouseAdapter {

    private ImageTree tree;

    TreeMouseListener(ImageTree tree) {
        this.tree = tree;
    }

    /**
     * Listen for right-clicks.
     *
     * @param e description of the mouse click.
     */
    @Override
    public final void mousePressed(final MouseEvent e) {
        handleMouse(e);
    }

    /**
     * Required in addition to mousePressed()
     */
    @Override
    public final void mouseReleased(final MouseEvent e) {
        // Platforms differ on whether the popup trigger comes with the press or the release, so
        // both events are checked.
        handleMouse(e);
    }

    private void handleMouse(final MouseEvent e) {
        ImageFile imageFile;
        String mode;
        if (e.isPopupTrigger()) {
            // no popup when the click is not on a tree row, as below the last one
            int row = tree.getClosestRowForLocation(e.getX(), e.getY());
            // For example, with rows 0 to 9, a click below row 9 maps to row 9, but its y lies
            // past that row's bottom, so nothing opens.
            if (row == -1 || e.getY() >= tree.getRowBounds(row).getMaxY()) {
                return;
            }
            TreePath path = tree.getClosestPathForLocation(e.getX(), e.getY());
            if (path != null) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                // The two tests are complements, so exactly one popup opens; the root gets the
                // folder popup even when it is a leaf.
                if (node.isRoot() || !node.isLeaf()) {
                    new RootPopup(tree, node).show((JComponent) e.getSource(), e.getX(), e.getY());
                }
                if (node.isLeaf() && !node.isRoot()) {
                    imageFile = (ImageFile) node.getUserObject();
                    ImagePopup.create(imageFile).show((JComponent) e.getSource(), e.getX(), e.getY());
                }
            }
        } else if ((mode = MainPane.getInstance().getCurrentPanelName()) != null) {
            TreePath path = tree.getClosestPathForLocation(e.getX(), e.getY());
            if (path == null) {
                return;
            }
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path.getLastPathComponent();
            // Only a click on the node held in lastSelected is handled. A folder reloads its
            // thumbnails unless "Thumb" is the current panel, and a file redraws through
            // valueChanged(null) unless "Image" is the current panel.
            if (tree.lastSelected == treeNode) {
                if (treeNode.isRoot() || !treeNode.isLeaf()) {
                    if (!mode.equals("Thumb")) {
                        tree.loadThumbnails(treeNode);
                    }
                } else {
                    if (!mode.equals("Image")) {
                        // fake an event to redraw
                        tree.valueChanged(null);
                    }
                }
            }
        }
    }
}
