/*
 * Menu action that opens a dialog around a fresh ScreenPanel and, depending on the button pressed,
 * stores or clears the full-screen device and display mode kept by BelvaBex.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class ScreenAction extends AbstractAction
{

    public ScreenAction()
    {
        super("Fullscreen Settings");

        putValue(MNEMONIC_KEY, KeyEvent.VK_F);
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ScreenPanel sp = new ScreenPanel();
        Object[] options =
        {
            "Ok",
            "Reset",
            "Cancel"
        };
        int answer = JOptionPane.showOptionDialog(BelvaBex.mainFrame, sp, "Fullscreen Settings", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                                                  null, options, options[2]);
        // The result is an index into options: 0 applies the panel's choices, 1 (Reset) sets both
        // to null, and 2 (Cancel) or -1 from closing the window changes nothing.
        if (answer == 0)
        {
            BelvaBex.setScreen(sp.getScreen());
            BelvaBex.setMode(sp.getMode());
        } else if (answer == 1)
        {
            BelvaBex.setScreen(null);
            BelvaBex.setMode(null);
        }
    }
}
