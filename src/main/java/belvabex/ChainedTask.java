package belvabex;

import java.util.concurrent.ExecutionException;

/**
 * A thread queued on a BackgroundTask with launchNextTask. It runs loadImages and then lets the
 * owner start the next queued task.
 */
abstract class ChainedTask extends Thread {

	BackgroundTask owner;

	public abstract void loadImages() throws InterruptedException, ExecutionException;

	protected abstract void failed(Throwable e);

	@Override
	public final void run() {
		try {
			loadImages();
		} catch (Throwable e) {
			// Catches Throwable, so errors also reach failed instead of ending the thread.
			failed(e);
		} finally {
			// In finally, so the next queued task starts even when loadImages or failed throws.
			owner.chainedTaskFinished(this);
		}
	}
}
