package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SelectionSecondaryListener implements ActionListener
{
    private SelectionPanel selectionPanel;

    SelectionSecondaryListener(SelectionPanel panel) {
        selectionPanel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Passes the event on to SelectionPanel.access$2100 for the panel.
        SelectionPanel.access$2100(selectionPanel, e);
    }
}
