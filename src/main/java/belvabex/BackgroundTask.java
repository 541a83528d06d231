package belvabex;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import swingtask.UserCancelException;

/**
 * Base of the program's tasks. doInBackground runs on a worker thread; done(result) or
 * failed(error) then runs on the event thread, followed by cleanup. While the task runs, the given
 * frames show the wait cursor.
 */
public abstract class BackgroundTask {

	/**
	 * Shared by all tasks; isRunning() reads it.
	 */
	private static final AtomicInteger running = new AtomicInteger();

	private final JFrame[] frames;
	/** true for long file tasks: advance() shows the running count in the status bar */
	private final boolean progress;
	/**
	 * Volatile: cancel() is called from another thread than the worker that checks it.
	 */
	private volatile boolean cancelled;
	private int count;
	private String message;

	/** Monitor for runningCount and queuedTasks, the queue of chained tasks. */
	final Object lock = new Object();
	int runningCount;
	int maxRunning = 1;
	List<Object> queuedTasks;

	protected BackgroundTask(JFrame... frames) {
		this(false, frames);
	}

	protected BackgroundTask(boolean progress, JFrame... frames) {
		this.progress = progress;
		this.frames = frames;
	}

	protected abstract Object doInBackground() throws Exception;

	protected void done(Object result) {
	}

	/**
	 * A cancel ends quietly; any other error is printed and reported in a dialog.
	 */
	protected void failed(Throwable e) {
		if (e instanceof UserCancelException) {
			StatusBar.getInstance().show("Cancelled", 3000, false);
			return;
		}
		e.printStackTrace();
		JOptionPane.showMessageDialog(parent(), "Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()),
				"Error", JOptionPane.ERROR_MESSAGE);
	}

	protected void cleanup() {
	}

	public final void start() {
		// Counted before the worker starts, so isRunning() is true at once. finish() undoes this
		// even when done, failed or cleanup throws.
		running.incrementAndGet();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Thread worker = new Thread(getClass().getSimpleName()) {
			@Override
			public void run() {
				Object result = null;
				Throwable error = null;
				try {
					result = doInBackground();
				} catch (Throwable e) {
					error = e;
				}
				finish(result, error);
			}
		};
		// A daemon worker does not keep the program alive after exit.
		worker.setDaemon(true);
		worker.start();
	}

	private void finish(final Object result, final Throwable error) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					if (error == null)
						done(result);
					else
						failed(error);
				} finally {
					try {
						cleanup();
					} finally {
						running.decrementAndGet();
						setCursor(Cursor.getDefaultCursor());
						// A cancel is an error here, so its "Cancelled" message is not
						// overwritten. A task that set a message without progress has its status
						// line cleared.
						if (progress && error == null)
							StatusBar.getInstance().show("Done: " + count + " files", 5000, false);
						else if (message != null)
							StatusBar.getInstance().show("", 0, false);
					}
				}
			}
		});
	}

	private void setCursor(Cursor cursor) {
		if (frames == null)
			return;
		for (JFrame frame : frames)
			if (frame != null)
				frame.setCursor(cursor);
	}

	private JFrame parent() {
		return frames != null && frames.length > 0 ? frames[0] : BelvaBex.mainFrame;
	}

	public void cancel() {
		cancelled = true;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public final void checkCancelled() throws UserCancelException {
		if (cancelled)
			throw new UserCancelException();
	}

	/**
	 * One more item done. Throws once the task is cancelled.
	 */
	public final void advance() throws UserCancelException {
		// Checked before counting, so a cancelled item is not counted.
		checkCancelled();
		count++;
		if (progress)
			StatusBar.getInstance().show(count + " files" + (message != null ? ": " + message : ""), 0, true);
	}

	public final void setMessage(String text) {
		message = text;
		// With progress the text reads like "12 files: /photos/a.jpg".
		StatusBar.getInstance().show(progress ? count + " files: " + text : text, 0, true);
	}

	/**
	 * True while any task runs.
	 */
	public static boolean isRunning() {
		return running.get() > 0;
	}

	/**
	 * Queues a chained task; it is started by the owner or when a running one finishes.
	 */
	final void launchNextTask(ChainedTask task) {
		// Only queues the task; nothing is started here.
		synchronized (lock) {
			if (queuedTasks == null)
				queuedTasks = new ArrayList<Object>();
			task.owner = this;
			queuedTasks.add(task);
		}
	}

	/**
	 * Called by a chained task when it ends: it leaves the queue and the next waiting one starts.
	 */
	final void chainedTaskFinished(ChainedTask task) {
		synchronized (lock) {
			// Only valid after launchNextTask has created the queue. Queued tasks must be Threads:
			// they are cast below and started when still NEW, while fewer than maxRunning run.
			queuedTasks.remove(task);
			runningCount--;
			for (Object next : queuedTasks) {
				if (runningCount >= maxRunning)
					break;
				Thread thread = (Thread) next;
				if (thread.getState() == Thread.State.NEW) {
					thread.start();
					runningCount++;
				}
			}
			// Wakes waitForTasks to check the queue again.
			lock.notifyAll();
		}
	}

	/**
	 * Blocks until every queued chained task has ended.
	 */
	final void waitForTasks() {
		synchronized (lock) {
			try {
				while (queuedTasks != null && !queuedTasks.isEmpty())
					lock.wait();
			} catch (InterruptedException e) {
				// On interrupt the flag is restored and the wait ends before the queue is empty.
				Thread.currentThread().interrupt();
			}
		}
	}
}
