package belvabex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards clicked, entered and exited events to PickerPanel.toggleAdvanced, showHandCursor and
 * showDefaultCursor, in that order.
 */
final class PickerMouseListener extends MouseAdapter
{
    private PickerPanel panel;

    PickerMouseListener(PickerPanel pickerPanel) {
        super();
        panel = pickerPanel;
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        PickerPanel.toggleAdvanced(panel);
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
        PickerPanel.showHandCursor(panel);
    }

    @Override
    public final void mouseExited(MouseEvent e) {
        PickerPanel.showDefaultCursor(panel);
    }
}
