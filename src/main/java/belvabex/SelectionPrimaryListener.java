/*
 * Action listener built around one SelectionPanel; each action event goes to a static
 * SelectionPanel handler, together with that panel, and no other state is kept.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SelectionPrimaryListener implements ActionListener
{
    private SelectionPanel selectionPanel;

    SelectionPrimaryListener(SelectionPanel panel) {
        selectionPanel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Passes the event on to SelectionPanel.rightButtonActionPerformed for the panel.
        SelectionPanel.rightButtonActionPerformed(selectionPanel, e);
    }
}
