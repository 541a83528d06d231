/*
 * Keeps the screen panel's mode field in step with the resolution combo; each action event copies
 * the selected item, cast to DisplayMode, into it.
 */
package belvabex;

import java.awt.DisplayMode;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResolutionComboListener implements ActionListener
{
    private ScreenPanel screenPanel;

    ResolutionComboListener(ScreenPanel panel) {
        screenPanel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        screenPanel.mode = (DisplayMode)screenPanel.resCombo.getSelectedItem();
    }
}
