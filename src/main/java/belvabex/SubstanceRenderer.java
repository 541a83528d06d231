/*
 * Tree cell renderer that keeps the Substance default drawing and then swaps in its own icon and
 * tooltip depending on whether the node is the root, an inner node or a leaf.
 */
package belvabex;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.pushingpixels.substance.api.renderers.SubstanceDefaultTreeCellRenderer;

class SubstanceRenderer extends SubstanceDefaultTreeCellRenderer
{
    private javax.swing.ImageIcon rootIcon;
    private javax.swing.ImageIcon imageIcon;
    private javax.swing.ImageIcon folderIcon;

    public SubstanceRenderer()
    {
        rootIcon = ImageLoader.loadIcon(this, "root.png", "");
        imageIcon = ImageLoader.loadIcon(this, "mg.png", "");
        folderIcon = ImageLoader.loadIcon(this, "image.png", "");
    }

    @Override
    public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus)
    {
        // The superclass call sets text, colours and a default icon first; the overrides below
        // must follow it or they would be replaced.
        super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);

        // Every value must be a DefaultMutableTreeNode; anything else throws ClassCastException.
        final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;

        if (!leaf)
        {
            if (treeNode.isRoot())
            {
                setIcon( rootIcon);
            }
            else
            {
                setIcon( folderIcon);
            }
            // The tooltip shows the node text and its child count, e.g. a folder with 12 children
            // reads Found: 12.
            setToolTipText("<html>" + value + "<br>Found: " + ImageTree.getTreeModel().getChildCount(value));
        }
        else
        {
            // A root with no children counts as a leaf, so the root icon is checked here as well.
            if (treeNode.isRoot())
            {
                setIcon( rootIcon);
            }
            else
            {
                setIcon( imageIcon);
            }

            if ( treeNode.getUserObject() instanceof ImageFile)
            {
                ImageFile img = ( ImageFile) treeNode.getUserObject();

                setToolTipText("<html>" + img.fileName + "<br>" + img.folder);
            }
        }

        return this;
    }
}
