package belvabex;

import javax.swing.JFrame;

/**
 * Runs a script's runnable in the background, then its second runnable on the event thread.
 */
final class BackgroundRunner extends BackgroundTask {

	/**
	 * Runs on the worker thread.
	 */
	private final Runnable something;
	private final Runnable onDone;

	BackgroundRunner(JFrame[] frames, Runnable something, Runnable onDone) {
		super(frames);
		this.something = something;
		this.onDone = onDone;
	}

	@Override
	protected Object doInBackground() {
		ExecutionLock.runExclusive(something);
		return null;
	}

	@Override
	protected void done(Object result) {
		// onDone may be null; script menu commands pass none.
		if (onDone != null)
			ExecutionLock.runExclusive(onDone);
	}
}
