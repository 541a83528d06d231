/*
 * Schedules Runnables on a java.util.Timer that each instance creates on first use. Every live
 * timer is kept in a static list, so cancelAll can stop all of them at once.
 */
package belvabex;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PGTimer {
	
	private Timer timer;
	
	private static ArrayList<Timer> timers = new ArrayList<Timer>();

	public TimerTask schedule(Runnable run, long delay) {
		// A period of -1 marks a one-shot task.
		return schedule(run, delay, -1);
	}
	
	public TimerTask schedule(Runnable run, long delay, long period) {
		// The timer is created lazily; a new one also follows a cancel, since cancel sets the
		// field back to null.
		if(timer == null) {
			timer = new Timer();
			timers.add(timer);
		}
		
		final RunnableTimerTask task = new RunnableTimerTask(run);
		
		if(period == -1)
			timer.schedule(task, delay);
		else
			timer.schedule(task, delay, period);

		// The returned task can be cancelled alone, without stopping the timer.
		return task;
	}
	
	/**
	 * Stops every task on this instance's timer. Scheduling again afterwards starts a fresh timer.
	 */
	public void cancel() {
		if(timer != null) {
			timer.cancel();
			timers.remove(timer);
			timer = null;
		}
	}
	
	/**
	 * Cancels every registered timer. Instances keep their stale references, so their next
	 * schedule call throws until cancel resets them.
	 */
	public static void cancelAll() {
		for(int x = 0; x < timers.size(); x++) {
			timers.get(x).cancel();
		}
		
		timers.clear();
	}
}
