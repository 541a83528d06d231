package belvabex;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.pushingpixels.substance.api.SubstanceConstants;

/**
 * Tabbed panel holding one <code>FilterPanel</code> per filter group, 
 * followed by a '+' tab.
 */
public class MainFilterPanel extends JPanel{
    
    JTabbedPane tabPane;
    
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
