/*
 * Ends a running slide show on a mouse press by cancelling the task and interrupting the tree's
 * slide show thread.
 */
package belvabex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SlideShowMouseListener extends MouseAdapter {

    private ImageTree tree;
    private boolean desktop;
    private BackgroundTask task;

    SlideShowMouseListener(ImageTree tree, boolean desktop, BackgroundTask task) {
        this.tree = tree;
        this.desktop = desktop;
        this.task = task;
    }

    @Override
    public final void mousePressed(final MouseEvent e) {
        if (desktop) {
            // In desktop mode the first two buttons are ignored, so only other buttons stop the
            // show; in the other mode any press does.
            if (e.getButton() == MouseEvent.BUTTON1
                    || e.getButton() == MouseEvent.BUTTON2) {
                // do nothing
            } else {
                task.cancel();
                tree.slideShowThread.interrupt();
            }
        } else {
            task.cancel();
            tree.slideShowThread.interrupt();
        }
    }
}
