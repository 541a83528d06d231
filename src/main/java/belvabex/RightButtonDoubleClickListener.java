/*
 * Turns a double click wherever this listener is attached into a programmatic click on the panel's
 * right button; a click count of exactly two is required.
 */
package belvabex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class RightButtonDoubleClickListener extends MouseAdapter
{
    private SelectionPanel selectionPanel;

    RightButtonDoubleClickListener(SelectionPanel panel) {
        super();
        selectionPanel = panel;
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            selectionPanel.rightButton.doClick();
        }
    }
}
