package belvabex;

/**
 * Holds the arguments for one showNow call, so that call can run later on whichever thread
 * executes this Runnable.
 */
final class StatusBarUpdater implements Runnable
{
    private String text;
    private int progress;
    private boolean flag;
    private StatusBar bar;

    StatusBarUpdater(StatusBar bar, String text, int progress, boolean flag) {
        super();
        this.bar = bar;
        this.text = text;
        this.progress = progress;
        this.flag = flag;
    }

    @Override
    public final void run() {
        this.bar.showNow(this.text, this.progress, this.flag);
    }
}
