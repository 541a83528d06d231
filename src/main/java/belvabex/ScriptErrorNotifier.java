/*
 * Runnable that shows a modal error dialog over the main frame saying the init script failed, and
 * points the user to the console.
 */
package belvabex;

import javax.swing.JOptionPane;

final class ScriptErrorNotifier implements Runnable
{
    @Override
    public final void run() {
        JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Error running init script. Check syntax. See console for details: (CTRL+SHIFT+C)", "Error", JOptionPane.ERROR_MESSAGE);
    }
}
