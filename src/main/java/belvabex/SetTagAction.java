/*
 * Action that shows a picker of all known tags, preset with the current tree tags, and starts a
 * PickerRefreshTask with that picker once the dialog is confirmed.
 */
package belvabex;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 *
 * Lets the user pick the tags that define the tree hierarchy.
 */
public class SetTagAction extends AbstractAction
{

    public SetTagAction()
    {
        super("Tree Tags...");

        putValue(MNEMONIC_KEY, KeyEvent.VK_R);
        // On Mac the platform menu shortcut key plus R is used; elsewhere the shortcut is
        // Alt+Shift+R.
        if (BelvaBex.isMac())
        {
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        } else
        {
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_MASK | InputEvent.SHIFT_MASK));
        }
        putValue(SMALL_ICON, ImageLoader.loadIcon(this, "tag.png", ""));
        putValue(SHORT_DESCRIPTION, "Tree Tags");

    }

    /**
     *
     * @param e ActionEvent
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        PickerPanel pp = new PickerPanel("tags. These tags define the tree hierarchy. A date tag may take a format, e.g. DateTimeOriginal:yyyy");
        pp.setOptions( BelvaBex.allTags);
        pp.setValue( BelvaBex.treeTags, 10);
        
        Object[] opts =
        {
            "Set Tags",
            "Cancel"
        };

        // The option index is 0 for Set Tags and 1 for Cancel; only Cancel is excluded, so closing
        // the window, which returns -1, also starts the task.
        if (JOptionPane.showOptionDialog(BelvaBex.mainFrame, pp, "Tree Tags",
                                         JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, opts, opts[0]) != 1)
        {
            new PickerRefreshTask( new JFrame[]{BelvaBex.mainFrame}, pp).start();
        }
    }
}
