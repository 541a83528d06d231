/*
 * Turns a double click wherever this listener is attached into a programmatic click on the panel's
 * left button; a click count of exactly two is required.
 */
package belvabex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class LeftButtonDoubleClickListener extends MouseAdapter
{
    private SelectionPanel panel;

    LeftButtonDoubleClickListener(SelectionPanel p) {
        super();
        panel = p;
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            panel.leftButton.doClick();
        }
    }
}
