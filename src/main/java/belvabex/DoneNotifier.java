package belvabex;

/**
 * Sends the "done" event to the current mode on the event thread.
 */
final class DoneNotifier
  implements Runnable
{
  public final void run() {
    BelvaBex.currentMode.handleEvent("done");
  }
}
