package belvabex;

/**
 * Calls the scripts' "done" function on the event thread.
 */
final class DoneNotifier
  implements Runnable
{
  public final void run() {
    BelvaBex.scriptEngine.callFunction("done");
  }
}
