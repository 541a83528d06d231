package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Set button of a SelectionPanel. The handler is static, so the panel is passed to it.
 */
final class SelectionSetListener implements ActionListener
{
    private SelectionPanel selectionPanel;

    SelectionSetListener(SelectionPanel panel) {
        selectionPanel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Calls SelectionPanel.setButtonActionPerformed for the panel; the event is not passed.
        SelectionPanel.setButtonActionPerformed(selectionPanel);
    }
}
