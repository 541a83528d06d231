/*
 * One editable filter row: a tag combo filled from the global tag list, a condition combo holding
 * every FilterCondition, a value field, and + and - buttons. The buttons call addEntry and
 * removeEntry through listeners, and those methods change the owning FilterPanel's filterPanel and
 * scroll pane directly. buildFilter turns the row into a Filter, or null when the row is
 * incomplete or names an unknown tag. populate does the reverse.
 */
package belvabex;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FilterEntry extends JPanel
{
    private JComboBox condCombo;
    JTextField valueField;
    private JButton deleteButton;
    private JButton addButton;
    private JPanel jPanel1;
    public JComboBox tagCombo;
    FilterPanel panel;

    public FilterEntry(FilterPanel panel)
    {
        tagCombo = new JComboBox();
        condCombo = new JComboBox();
        valueField = new JTextField();
        jPanel1 = new JPanel();
        addButton = new JButton();
        deleteButton = new JButton();

        setLayout(new GridBagLayout());

        // Editable, so a tag can be typed in, including a comma list such as "A,B".
        tagCombo.setEditable(true);
        tagCombo.setPreferredSize(new Dimension(200, 25));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 30;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 5, 0, 0);
        add(tagCombo, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 5, 0, 0);
        add(condCombo, gridBagConstraints);


        valueField.setColumns(25);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 5, 0, 0);
        add(valueField, gridBagConstraints);

        // One row of two equal cells with a 3px gap, so + and - get the same width.
        jPanel1.setLayout(new GridLayout(1, 2, 3, 0));

        addButton.setText("+");
        addButton.addActionListener(new AddEntryListener(this));
        jPanel1.add(addButton);

        deleteButton.setText("-");
        deleteButton.addActionListener(new RemoveEntryListener(this));
        jPanel1.add(deleteButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 5, 0, 20);
        add(jPanel1, gridBagConstraints);

        this.panel = panel;

        FastComboBoxModel fastModel = new FastComboBoxModel();
        tagCombo.setModel(fastModel);
        fastModel.setItems(BelvaBex.allTags);

        for (FilterCondition op : FilterCondition.values())
        {
            condCombo.addItem(op);
        }

        // The editable combo's editor component is cast to JTextField to attach the context menu
        // to the typed text. An editor of another type would fail this cast.
        JTextField c = (JTextField) tagCombo.getEditor().getEditorComponent();
        c.addMouseListener(new ContextMenuMouseListener());

        valueField.addMouseListener(new ContextMenuMouseListener());
    }

    public final Filter buildFilter()
    {
        // Null when nothing has been chosen or typed, and the row is then skipped.
        String tag = (String) tagCombo.getSelectedItem();
        if (tag == null)
        {
            return null;
        }
        // verify tag
        for (String t : ImageLoader.split(tag, ','))
        {
            // Every comma-separated part must be a known tag or a key of tagMap. One bad part
            // drops the whole row; for example "A,Zz" fails if Zz is neither.
            if (!BelvaBex.isKnownTag(t) && !BelvaBex.tagMap.containsKey(t))
            {
                return null;
            }
        }
        // A blank or all-space value drops the row. A non-blank value is stored untrimmed, so " 5
        // " keeps its spaces.
        if (valueField.getText().trim().length() > 0)
        {
            return new Filter(tag, (FilterCondition) condCombo.getSelectedItem(),
                    valueField.getText());
        }
        else
        {
            return null;
        }
    }

    public final void populate(Filter f)
    {
        // Copies the three fields from f without checking them. buildFilter does the checks when
        // the row is read back.
        tagCombo.setSelectedItem(f.tag);
        condCombo.setSelectedItem(f.fc);
        valueField.setText(f.value);
    }

    // appends a new empty entry to the filter panel
    void addEntry()
    {
        // The filterPanel is invalidated before the add and validated after it, so the WrapLayout
        // re-flows the rows and the scroll pane updates its extent.
        panel.filterPanel.invalidate();
        panel.filterPanel.add(new FilterEntry(panel));
        panel.filterPanel.validate();
        panel.scrollPane.revalidate();
    }

    // removes this entry, or clears it if it is the only one
    void removeEntry()
    {
        // At least one row is always kept, so there is always a row to type into. The last row is
        // only emptied; its tag stays, but the empty value makes buildFilter return null for it.
        if (panel.filterPanel.getComponentCount() > 1)
        {
            panel.filterPanel.invalidate();
            panel.filterPanel.remove(this);
            panel.filterPanel.validate();
            panel.scrollPane.revalidate();
            // The repaint redraws the area the removed row occupied.
            panel.scrollPane.repaint();
        }
        else
        {
            valueField.setText("");
        }
    }
}
