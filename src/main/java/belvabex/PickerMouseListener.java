package belvabex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards clicked, entered and exited events to PickerPanel.access$2000, access$2100 and
 * access$2200, in that order.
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
        PickerPanel.access$2000(panel);
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
        PickerPanel.access$2100(panel);
    }

    @Override
    public final void mouseExited(MouseEvent e) {
        PickerPanel.access$2200(panel);
    }
}
