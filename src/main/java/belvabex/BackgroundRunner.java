package belvabex;

import javax.swing.JFrame;

/**
 * Runs a script's runnable in the background, then its second runnable on the event thread.
 */
final class BackgroundRunner extends BackgroundTask {

	private final Runnable something;
	private final Runnable onDone;

	BackgroundRunner(JFrame[] frames, Runnable something, Runnable onDone) {
		super(frames);
		this.something = something;
		this.onDone = onDone;
	}

	@Override
	protected Object doInBackground() {
		runScript(something);
		return null;
	}

	@Override
	protected void done(Object result) {
		if (onDone != null)
			runScript(onDone);
	}

	/**
	 * A Graal context is single-threaded, so its code runs under the shared lock.
	 */
	static void runScript(Runnable code) {
		if (BelvaBex.scriptEngine instanceof ExclusiveMode) {
			synchronized (ExecutionLock.lock) {
				code.run();
			}
		} else {
			code.run();
		}
	}
}
