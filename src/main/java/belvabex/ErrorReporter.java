/*
 * Runnable that shows one build error through TreeBuilder.showError, queued on the event thread.
 */
package belvabex;

final class ErrorReporter
  implements Runnable
{
  private Throwable error;
  private TreeBuilder owner;

  ErrorReporter(TreeBuilder builder, Throwable throwable)
  {
    this.owner = builder;
    this.error = throwable;
  }

  public final void run() {
    TreeBuilder.showError(this.error);
  }
}
