/*
 * Shows the init-script error over the main frame; GraalScriptEngine queues it on the event
 * thread.
 */
package belvabex;

import javax.swing.JOptionPane;

final class InitErrorDialog implements Runnable
{
	@Override
	public final void run(){
		JOptionPane.showMessageDialog(BelvaBex.mainFrame,"Error running init script. Check syntax. See console for details: (CTRL+SHIFT+C)","Error", JOptionPane.ERROR_MESSAGE);
	}
}
