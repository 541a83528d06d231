/*
 * Holds the name and folder of a picked item, taken either from a tree node or given directly.
 */
package belvabex;

import javax.swing.tree.DefaultMutableTreeNode;

public class SelectedItem
{
    public String name;
    public String dir;
    DefaultMutableTreeNode node;

    public SelectedItem(DefaultMutableTreeNode node)
    {
        // Image nodes supply file name and folder; any other node's user object must be a String,
        // and dir then stays null.
        if (node.getUserObject() instanceof ImageFile)
        {
            ImageFile img = (ImageFile) node.getUserObject();
            name = img.fileName;
            dir = img.folder;
        } else
        {
            name = (String) node.getUserObject();
        }
        this.node = node;
    }

    public SelectedItem(String dir, String n)
    {
        this.dir = dir;
        name = n;
    }
}
