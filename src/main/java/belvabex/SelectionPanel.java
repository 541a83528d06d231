package belvabex;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * SelectionPanel
 * 
 * Lets you select items from a set of possible items.
 */
public class SelectionPanel extends JPanel
{
    /**
     * Default means no limit.
     */
    private int limit = Integer.MAX_VALUE;
    protected JScrollPane jScrollPane1;
    protected JList availList;
    protected JButton rightButton;
    protected JButton leftButton;
    protected JScrollPane jScrollPane2;
    protected JList selList;
    /**
     * When this is set, a shift-click on the arrow buttons moves groups of explicit tags instead
     * of the selection.
     */
    private boolean explicitHack;
    protected JButton jButton1;
    private PropertyChangeSupport pc;

    /**
     * 
     * Constructor.
     */
    public SelectionPanel()
    {
        pc = new PropertyChangeSupport( this);
        this.jScrollPane1 = new JScrollPane();
        this.availList = new JList();
        this.rightButton = new JButton();
        this.leftButton = new JButton();
        this.jScrollPane2 = new JScrollPane();
        this.selList = new JList();
        jButton1 = new JButton();
        this.setLayout(new GridBagLayout());
        this.jScrollPane1.setMinimumSize(new Dimension(200, 160));
        this.jScrollPane1.setPreferredSize(new Dimension(200, 160));
        this.jScrollPane1.setViewportView(availList);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;

        add(jScrollPane1, gbc);
        rightButton.setText(">");
        rightButton.addActionListener(new SelectionPrimaryListener(this));

        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.weighty = 1;
        gbc.insets = new Insets(0, 5, 5, 5);

        add(rightButton, gbc);
        leftButton.setText("<");
        leftButton.addActionListener(new SelectionSecondaryListener(this));
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.weighty = 1;
        gbc.insets = new Insets(0, 5, 0, 5);

        add(leftButton, gbc);
        this.jScrollPane2.setMinimumSize(new Dimension(200, 160));
        this.jScrollPane2.setPreferredSize(new Dimension(200, 160));
        this.jScrollPane2.setViewportView(selList);
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.gridheight = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        add(jScrollPane2, gbc);
        jButton1.setText("Set");
        jButton1.setToolTipText("Set the required tags without importing.");
        jButton1.addActionListener(new SelectionSetListener(this));
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.NORTH;
        add(jButton1, gbc);
        final RightButtonDoubleClickListener al = new RightButtonDoubleClickListener(this);
        availList.addMouseListener(al);
        final LeftButtonDoubleClickListener ll = new LeftButtonDoubleClickListener(this);
        selList.addMouseListener(ll);

        // Each list gets its own FastListModel. Every method here casts the models back to that
        // type.
        FastListModel flm = new FastListModel();
        selList.setModel(flm);
        flm = new FastListModel();
        availList.setModel(flm);

    }

    /**
     * Set the available (left-side) items. These are
     * the items to be selected from. 
     * @param items List
     */
    public final void setAvailableItems(List<String> items)
    {
        {
            // Only the left model is replaced. The right list is untouched, so its items are not
            // filtered out of the new left list.
            FastListModel flm = new FastListModel();
            Iterator<String>it = items.iterator();
            while( it.hasNext()) {
                flm.addItem(it.next());
            }
            availList.setModel(flm);
        }
    }

    /**
     * Move the given items to the right (selected) list.
     * @param items List
     */
    public final void moveToSelected(List<String> items)
    {
        String[] objs = items.toArray(new String[0]);
        ((FastListModel)availList.getModel()).removeItems(objs);
        ((FastListModel)selList.getModel()).addItems(objs);
    }

    /**
     * Set the number of items to be selected.
     * @param lim int
     */
    public final void setLimit(int lim)
    {
        this.limit = lim;
    }

    /**
     * Toggle the explicit hack indicator.
     */
    public final void toggleExplicitHack()
    {
        explicitHack = !explicitHack;
    }

    /**
     * Set tags.
     * 
     * Populates the right hand side.
     * @param tagstring comma separated tags
     */
    public final void setTags(String tagstring)
    {
        String[] tags;
        // A null string leaves both lists unchanged.
        if (tagstring != null)
        {
            tags = ImageLoader.split(tagstring, ',');
            ((FastListModel)availList.getModel()).removeItems(tags);
            ((FastListModel)selList.getModel()).addItems(tags);
        }
    }

    
    /**
     * Move items from one JList to the other.
     * 
     * @param from JList
     * @param to JList
     * @param fwd boolean
     */
    final void moveItems(JList from, JList to, boolean fwd, boolean shiftDown)
    {
        FastListModel lm = (FastListModel)from.getModel();
        FastListModel rm = (FastListModel) to.getModel();
        String[] choices = null;

        // The arrow buttons pass their shift state in as shiftDown.
        if (shiftDown && explicitHack)
        {
            // This list is changed in place below.
            ArrayList<String> temp = BelvaBex.getExplicitTags();

            // only move the explicit tags
            if (fwd)
            {
                // remove from temp every thing in 'to'.

                // Tags that are already on the target side are dropped from the candidates.
                for (int i = 0; i < rm.getSize(); i++)
                {
                    String s = (String)rm.getItem(i);
                    if (temp.contains(s))
                    {
                        temp.remove(s);
                    }
                }

                Iterator<String> it = temp.iterator();
                while (it.hasNext())
                {
                    // if the next thing isn't visible
                    if (!BelvaBex.isTagVisible(it.next()))
                    {
                        it.remove();
                    }
                }
                choices = temp.toArray(new String[temp.size()]);
            } else
            {
                // move back everything that is not explicit
                ArrayList<String> notExplicit = new ArrayList<String>();
                // Every item on the source side that is not explicit is moved back, whether it is
                // selected or not.
                for (int i = 0; i < lm.getSize(); i++)
                {
                    String s = (String)lm.getItem(i);
                    if (!temp.contains(s))
                        notExplicit.add(s);
                }
                choices = notExplicit.toArray(new String[notExplicit.size()]);
            }
        } else
        {
            // standard
            // move all the selected ones
            Object[] objs = from.getSelectedValues();
            choices = new String[objs.length];
            // This throws ArrayStoreException if a list value is not a String.
            System.arraycopy(objs, 0, choices, 0, objs.length);
        }

        // Nothing is removed, added or fired when there is nothing to move.
        if (choices.length > 0)
        {
            from.getSelectionModel().clearSelection();

            lm.removeItems(choices);
            rm.addItems(choices);
            to.getSelectionModel().setSelectionInterval(0, choices.length);
            to.getSelectionModel().clearSelection();
            // Both values are null, so PropertyChangeSupport always fires. Listeners must re-read
            // the lists instead of using the event values.
            pc.firePropertyChange("sc", null, null);
        }
    }

    /**
     * Return as comma separated items.
     * @return
     */
    public final String getTagString()
    {
        FastListModel rm = (FastListModel)selList.getModel();
        StringBuilder sb = new StringBuilder();
        int f = 0;
        for (int i = 0; i < rm.getSize(); i++)
        {
            sb.append((String)rm.getItem(i));
            // Commas go only between items. For example, a, b and c give "a,b,c", and an empty
            // list gives "".
            if (f < rm.getSize() - 1)
                sb.append(",");
            f++;
        }
        return sb.toString();
    }

    /**
     * Get the selected items.
     * @return ArrayList
     */
    public final ArrayList<String> getSelectedItems()
    {
        return modelToList((FastListModel)selList.getModel());
    }

    /**
     * Get the available items.
     * @return ArrayList
     */
    public final ArrayList<String> getAvailableItems()
    {
        return modelToList((FastListModel)availList.getModel());
    }

    /**
     * Convert model to list.
     * @param m FastListModel
     * @return ArrayList
     */
    private static ArrayList<String> modelToList(FastListModel<String> m)
    {
        ArrayList<String> array = new ArrayList<String>();
        for (int i = 0; i < m.getSize(); i++)
        {
            array.add(m.getItem(i));
        }
        return array;
    }

    /**
     * Named listeners are routed to pc, which is the support that fires "sc".
     */
    @Override
    public void addPropertyChangeListener(String a, PropertyChangeListener b) {
        pc.addPropertyChangeListener(a, b);
    }
    
    @Override
    public void removePropertyChangeListener(String a, PropertyChangeListener b) {
        pc.removePropertyChangeListener(a, b);
    }

    /**
     * Move the selected items to the right; shift moves only explicit tags.
     * @param e ActionEvent
     */
    static void rightButtonActionPerformed(SelectionPanel panel, ActionEvent e)
    {
        // The shift state only matters while explicitHack is on.
        panel.moveItems(panel.availList, panel.selList, true, (e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK);
    }

    /**
     * Move the selected items to the left; shift moves everything not explicit.
     * @param e ActionEvent
     */
    static void leftButtonActionPerformed(SelectionPanel panel, ActionEvent e)
    {
        panel.moveItems(panel.selList, panel.availList, false, (e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK);
    }

    /**
     * Store the selected items as the required tags.
     */
    static void setButtonActionPerformed(SelectionPanel panel)
    {
        // This stores the right-side items as required tags and changes neither list.
        AppPrefs.getInstance().setRequiredTags(panel.getSelectedItems());
        JOptionPane.showMessageDialog(panel, "Required tags set.");
    }
}
