/*
 * Holds a status text, a duration in milliseconds and a busy flag, and hands all three to the
 * StatusBar's showNow when run is called.
 */
package belvabex;

final class StatusBarUpdater implements Runnable
{
    private String text;
    private int millis;
    private boolean busy;
    private StatusBar bar;

    StatusBarUpdater(StatusBar bar, String text, int millis, boolean busy) {
        super();
        this.bar = bar;
        this.text = text;
        this.millis = millis;
        this.busy = busy;
    }

    @Override
    public final void run() {
        this.bar.showNow(this.text, this.millis, this.busy);
    }
}
