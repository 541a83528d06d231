/*
 * A JTree with a fixed row height, large-model mode and single selection. It adds a popup-menu
 * mouse listener and, on Mac, binds Left arrow to the parent node. The Hashtable constructor
 * builds a hidden root whose children are the table's keys in sorted order. Each child is expanded
 * from its value by JTree.DynamicUtilTreeNode, and that constructor switches the tree to
 * multi-selection.
 */
package belvabex;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import javax.swing.InputMap;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

public class FixedPopupJTree extends JTree
{
    static 
    {
        // Set once when the class loads, for every popup in the application. The click that closes
        // a popup menu is then still delivered to the component under it.
        UIManager.put("PopupMenu.consumeEventOnClose", Boolean.FALSE);
    }

    public FixedPopupJTree(TreeModel model)
    {
        super(model);
        setRowHeight(19);
        // Large-model mode is used only when the row height is above zero, which the fixed height
        // set just above provides.
        setLargeModel(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        addMouseListener(new PopupMenuMouseListener());
        bindLeftArrowToParent();
    }

    public FixedPopupJTree(Hashtable values)
    {
        // this(...) runs the model constructor first, so its single-selection mode is replaced
        // below.
        this(new DefaultTreeModel(createRootNode(values), false));
        setRootVisible(false);
        setShowsRootHandles(true);

        // allow use of shift and ctrl for multiple selection
        getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    }

    /**
     * Binds the left arrow key to select the parent node.
     */
    private void bindLeftArrowToParent()
    {
        // only apply to mac
        if (BelvaBex.isMac())
        {
            KeyStroke leftKS = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
            InputMap input = getInputMap();
            // Maps Left to the tree's built-in selectParent action in its focused input map.
            input.put(leftKS, "selectParent");
        }
    }

    private static DefaultMutableTreeNode createRootNode(Hashtable values)
    {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        FixedPopupJTree.addSortedNodes(root, values);
        return root;
    }

    private static void addSortedNodes(DefaultMutableTreeNode node, Hashtable values)
    {
        // sort by tag name
        ArrayList<String> keys = new ArrayList<String>();
        for (Object s : values.keySet())
        {
            // Every key must be a String, or this cast fails.
            keys.add((String) s);
        }
        Collections.sort(keys);
        for (String s : keys)
        {
            // DynamicUtilTreeNode builds children from a Vector, Hashtable or array value when
            // they are needed. Any other value becomes a leaf.
            node.add(new JTree.DynamicUtilTreeNode(s, values.get(s)));
        }
    }

}
