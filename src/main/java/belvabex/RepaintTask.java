package belvabex;

/**
 * Repaints the image panel, so that its painter runs again; run on the event thread.
 */
final class RepaintTask implements Runnable
{
    @Override
    public final void run() {
        // repaint only queues a request. The painter runs when Swing next paints the panel.
        ImagePanel.getInstance().repaint();
    }
}
