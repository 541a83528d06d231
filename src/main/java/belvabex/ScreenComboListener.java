/*
 * When the screen combo changes, stores the chosen GraphicsDevice in the panel, empties the
 * resolution combo and then has the panel fill it with modes for the new device.
 */
package belvabex;

import java.awt.GraphicsDevice;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ScreenComboListener implements ActionListener
{
    private ScreenPanel screenPanel;

    ScreenComboListener(ScreenPanel panel) {
        screenPanel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        screenPanel.screen = (GraphicsDevice)screenPanel.screenCombo.getSelectedItem();
        screenPanel.resCombo.removeAllItems();
        screenPanel.populateModes(screenPanel.screen);
    }
}
