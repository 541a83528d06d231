package belvabex;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.pushingpixels.substance.api.SubstanceConstants;

/**
 * Tabbed panel holding one <code>FilterPanel</code> per filter group, 
 * followed by a '+' tab.
 */
public class MainFilterPanel extends JPanel implements ChangeListener{
    
    JTabbedPane tabPane;
    // set while groups are added or removed, so the selection moving onto '+' adds no group
    private boolean adjusting;
    
    public MainFilterPanel(){
        super();
        setLayout(new BorderLayout());
        tabPane = new JTabbedPane();
        tabPane.putClientProperty(
            "substancelaf.tabbedPaneContentBorderKind", 
            SubstanceConstants.TabContentPaneBorderKind.SINGLE_FULL);
        // The first panel is created with false, as in setFilters, which passes true only to later
        // panels.
        FilterPanel fPanel = new FilterPanel(false);
        tabPane.add("Filter 1", fPanel);
        
        this.add(tabPane, BorderLayout.CENTER);
        
        JPanel p = new JPanel();
        // The '+' tab is always last; getFilters skips the last tab on that basis.
        tabPane.add("+", p);
        
        tabPane.putClientProperty("substancelaf.tabbedpanecloseCallback", new TabCloseListener(this));
        tabPane.addChangeListener(this);
    }
    
    /**
     * Selecting the '+' tab inserts a new empty group before it and selects that group.
     */
    @Override
    public void stateChanged(ChangeEvent e){
        int last = tabPane.getTabCount() - 1;
        if(adjusting || last < 1 || tabPane.getSelectedIndex() != last
                || tabPane.getComponentAt(last) instanceof FilterPanel) return;
        adjusting = true;
        tabPane.insertTab("Filter " + (last+1), null, new FilterPanel(true), null, last);
        for(int i=0; i <= last; i++)
            ((FilterPanel)tabPane.getComponentAt(i)).putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.TRUE);
        tabPane.setSelectedIndex(last);
        adjusting = false;
    }
    
    /**
     * Removes one group and renumbers the others. The first group has no previous filter, so its
     * "previous filter" option is hidden, and a single group has no close button.
     */
    final void removeGroup(int index){
        adjusting = true;
        tabPane.remove(index);
        int groups = tabPane.getTabCount() - 1;
        for(int i=0; i < groups; i++){
            FilterPanel fp = (FilterPanel)tabPane.getComponentAt(i);
            tabPane.setTitleAt(i, "Filter " + (i+1));
            if(i == 0) fp.hideAndOption();
            if(groups == 1) fp.putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.FALSE);
        }
        tabPane.setSelectedIndex(Math.max(0, Math.min(index, groups-1)));
        adjusting = false;
    }
    
    /**
     * Replaces the tabs with one filter panel per filter list. Does nothing
     * if the list is null or empty.
     */
    public final void setFilters(ArrayList<ArrayList<Filter>> filters){
        // Null or empty input leaves the current tabs untouched.
        if(filters == null || filters.size() <= 0) return;
        int fnum = 0;
        tabPane.removeAll();
        FilterPanel fp;
        int size = filters.size();
        for(ArrayList<Filter> flist: filters){
            fp = new FilterPanel(fnum > 0);
            // Group flags are read from the first filter, so every inner list must be non-empty.
            fp.setFilters(flist.get(0).matchAll, flist.get(0).andWithPrevFilter, flist);
            // Close buttons appear only when there is more than one group, so the single remaining
            // group can't be closed.
            if(size > 1)
                fp.putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.TRUE);
            tabPane.add("Filter " + (fnum+1), fp);
            fnum++;
        }
        JPanel p = new JPanel();
        tabPane.add("+", p);
    }
    
    /**
     * Returns the <code>ArrayList</code> of filter conditions in the filter
     * panels
     * @return 
     */
    public final ArrayList<ArrayList<Filter>> getFilters(){
        ArrayList<ArrayList<Filter>> filters = new ArrayList<ArrayList<Filter>>();
        ArrayList<Filter> list;
        // Stops before the last tab, which is the '+' placeholder and not a FilterPanel.
        for(int i=0; i < tabPane.getTabCount()-1; i++){
            FilterPanel fp = (FilterPanel)tabPane.getComponentAt(i);
            if((list = fp.getFilters()) != null)
                filters.add(list);
        }
       
        // Returns null rather than an empty list when no panel has filters.
        return (filters.size() > 0) ? filters : null;
    }
    
    public final void resetFilters(){
        // Leaves one empty filter tab followed by the '+' tab.
        tabPane.removeAll();
        tabPane.add("Filter 1", new FilterPanel(false));
        JPanel p = new JPanel();
        tabPane.add("+", p);
    }
}
