/*
 * Key-bound action that runs a given Runnable while holding ExecutionLock.lock, excluding other
 * code synchronized on that lock.
 */
package belvabex;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ScriptShortcutAction extends AbstractAction {
	final Runnable runnable;
	ScriptShortcutAction(Runnable runnable) {
		this.runnable = runnable;
	}

	public void actionPerformed(ActionEvent e) {
		synchronized (ExecutionLock.lock) {
			runnable.run();
		}
	}
}
