package belvabex;

import java.awt.event.MouseEvent;

import javax.swing.JTabbedPane;

import org.pushingpixels.substance.api.SubstanceConstants.TabCloseKind;
import org.pushingpixels.substance.api.tabbed.TabCloseCallback;

/**
 * Close button of a filter group tab: the group is removed by the panel, which renumbers the
 * remaining groups, so Substance itself closes nothing.
 */
final class TabCloseListener implements TabCloseCallback
{
    private final MainFilterPanel panel;

    TabCloseListener(MainFilterPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public TabCloseKind onAreaClick(JTabbedPane tabbedPane, int tabIndex, MouseEvent mouseEvent)
    {
        // Clicks on the tab itself close nothing and are left to the tabbed pane.
        return TabCloseKind.NONE;
    }

    @Override
    public TabCloseKind onCloseButtonClick(JTabbedPane tabbedPane, int tabIndex, MouseEvent mouseEvent)
    {
        // The panel removes the tab and renumbers the rest. With two groups, closing "Filter 1"
        // leaves the old "Filter 2" titled "Filter 1".
        panel.removeGroup(tabIndex);
        // NONE stops Substance from removing a second tab.
        return TabCloseKind.NONE;
    }

    @Override
    public String getAreaTooltip(JTabbedPane tabbedPane, int tabIndex)
    {
        return null;
    }

    @Override
    public String getCloseButtonTooltip(JTabbedPane tabbedPane, int tabIndex)
    {
        return "Remove this filter group";
    }
}
