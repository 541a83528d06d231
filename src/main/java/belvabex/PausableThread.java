package belvabex;

/**
 * Thread with a cooperative stop and pause. The worker must itself check isStopRequested and call
 * waitWhilePaused.
 */
public class PausableThread extends Thread
{
  private boolean stopRequested;
  private final Object lock = new Object();
  private final Object waitLock = new Object();

  private boolean paused = false;

  boolean complete = false;

  public final synchronized void requestStop()
  {
    this.stopRequested = true;
  }

  public final synchronized boolean isStopRequested() {
    return this.stopRequested;
  }

  public final boolean isPaused() {
    synchronized (this.lock) {
      return this.paused;
    }
  }

  /**
   * Controller side: marks the thread paused, then blocks until the worker reaches
   * waitWhilePaused. Returns at once once complete. waitLock is held from before paused is set,
   * so the worker's notify cannot come before the wait.
   */
  public final void pauseAndWait()
  {
    if (this.complete) {
      return;
    }
    synchronized (this.waitLock) {
      synchronized (this.lock) {
        this.paused = true;
      }
      try {
        this.waitLock.wait();
      } catch (InterruptedException e) {
      }
    }
  }

  public final void unpause() {
    synchronized (this.lock) {
      this.paused = false;
      this.lock.notify();
    }
  }

  /**
   * Worker side: while paused, wakes the pausing thread, then waits on lock until unpause notifies
   * it.
   */
  public final void waitWhilePaused()
  {
    synchronized (this.lock) {
      while (this.paused)
        try {
          synchronized (this.waitLock) {
            this.waitLock.notify();
          }
          this.lock.wait();
        } catch (Exception e) {
        }
    }
  }
}
