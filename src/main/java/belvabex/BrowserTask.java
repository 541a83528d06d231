package belvabex;

/**
 * Shows the address in the main pane's browser card; run on the event thread.
 */
final class BrowserTask implements Runnable
{
    private final String uri;

    BrowserTask(String uri) {
        this.uri = uri;
    }

    @Override
    public final void run() {
        // Uses the single MainPane instance; queue this task on the event thread rather than
        // calling it directly.
        MainPane.getInstance().showBrowser(uri);
    }
}
