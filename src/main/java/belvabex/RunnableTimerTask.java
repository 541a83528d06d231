package belvabex;

import java.util.TimerTask;

/**
 * Runs a script's function from a PGTimer, under the execution lock in exclusive mode. An error
 * is printed and the timer goes on.
 */
final class RunnableTimerTask extends TimerTask
{
    private final Runnable runnable;

    RunnableTimerTask(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        try {
            ExecutionLock.runExclusive(runnable);
        }
        catch (RuntimeException e) {
            // Catching the exception keeps the timer's thread alive. A task that throws ends a
            // java.util.Timer along with all its tasks. Only RuntimeException is caught, so an
            // Error still ends the timer.
            e.printStackTrace();
        }
    }
}
