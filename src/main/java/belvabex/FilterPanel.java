/*
 * Builds and reads a list of filter rows, with shared match-all or match-any radios and an
 * optional "previous filter" check box. The rows live in filterPanel, a WrapLayout panel inside a
 * scroll pane, and FilterEntry changes that panel directly. getFilters turns each valid row into a
 * Filter and stamps the shared flags on it. setFilters rebuilds the rows from a list.
 */
package belvabex;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

public class FilterPanel extends JPanel
{
    private JCheckBox andCB;
    private ButtonGroup buttonGroup1;
    // the panel containing the entries
    public JPanel filterPanel;
    private JRadioButton matchAllRadio;
    private JRadioButton matchAnyRadio;
    public JScrollPane scrollPane;

    public FilterPanel(boolean showAndOption)
    {
        buttonGroup1 = new ButtonGroup();
        matchAllRadio = new JRadioButton();
        matchAnyRadio = new JRadioButton();
        scrollPane = new JScrollPane();
        andCB = new JCheckBox();

        setLayout(new GridBagLayout());

        buttonGroup1.add(matchAllRadio);
        matchAllRadio.setText("Match all of the following");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        add(matchAllRadio, gridBagConstraints);

        buttonGroup1.add(matchAnyRadio);
        // Match-any is the default. The two radios share one ButtonGroup, so selecting one
        // deselects the other.
        matchAnyRadio.setSelected(true);
        matchAnyRadio.setText("Match any of the following");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(matchAnyRadio, gridBagConstraints);

        scrollPane.setBorder(null);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // Adds 200 pixels to the scroll area's height, so several rows show without resizing.
        gridBagConstraints.ipady = 200;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        add(scrollPane, gridBagConstraints);

        // Checked by default. getFilters copies this value into every Filter even while the box is
        // hidden.
        andCB.setSelected(true);
        andCB.setText("Previous Filter Must Be True");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        add(andCB, gridBagConstraints);

        filterPanel = new JPanel(new WrapLayout());
        // Starts with one empty row to edit.
        FilterEntry fe = new FilterEntry(this);
        filterPanel.add(fe);
        // The "previous filter" option is shown only when showAndOption is true.
        andCB.setVisible(showAndOption);
        scrollPane.setViewportView(filterPanel);
    }

    /** Builds the list of filters and makes sure they are valid */
    public final ArrayList<Filter> getFilters()
    {
        ArrayList<Filter> filters = new ArrayList<Filter>();
        for (int i = 0; i < filterPanel.getComponentCount(); i++)
        {
            // The cast relies on filterPanel holding only FilterEntry rows.
            FilterEntry fe = (FilterEntry) filterPanel.getComponent(i);
            Filter f = fe.buildFilter();
            if (f != null)
            {
                // Both flags are panel-wide, so every returned Filter carries the same values.
                f.matchAll = matchAllRadio.isSelected();
                f.andWithPrevFilter = andCB.isSelected();
                filters.add(f);
            }
        }
        // Returns null rather than an empty list when no row is valid, so callers must check for
        // null.
        if (filters.size() > 0)
        {
            return filters;
        }
        return null;
    }

    public final void hideAndOption()
    {
        andCB.setVisible(false);
    }

    public final void setFilters(boolean useAndLogic, boolean useAndForPrevFilter,
            ArrayList<Filter> filters)
    {
        matchAllRadio.setSelected(useAndLogic);
        andCB.setSelected(useAndForPrevFilter);
        // All rows are removed first. An empty list therefore leaves no row, whereas the
        // constructor and removeEntry always keep one.
        filterPanel.removeAll();
        for (Filter f : filters)
        {
				FilterEntry fe = new FilterEntry(this);
            fe.populate(f);
            filterPanel.add(fe);
        }
    }
}
