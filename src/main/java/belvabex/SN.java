package belvabex;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node handed to scripts by getNodes. For an image, name is the file name and dir its
 * folder; for a folder or group node, name is its label and dir is null.
 */
public class SN
{
    public final String name;
    public final String dir;
    /**
     * Package-private, so scripts see only name and dir.
     */
    final DefaultMutableTreeNode node;

    public SN(DefaultMutableTreeNode node)
    {
        Object userObject = node.getUserObject();
        if (userObject instanceof ImageFile)
        {
            ImageFile img = (ImageFile) userObject;
            name = img.fileName;
            dir = img.folder;
        } else
        {
            // String.valueOf gives "null" for a node without a user object instead of throwing.
            name = String.valueOf(userObject);
            dir = null;
        }
        this.node = node;
    }

    @Override
    public String toString()
    {
        // A script that prints or joins SNs sees their names.
        return name;
    }
}
