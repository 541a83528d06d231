/*
 * Controls a running slide show from the keyboard: each action sets state on the tree and
 * interrupts its slide show thread. A stopping key also cancels the background task.
 */
package belvabex;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class SlideShowKeyListener implements KeyListener {

    private ImageTree tree;
    private boolean desktop;
    private BackgroundTask task;

    SlideShowKeyListener(ImageTree tree, boolean desktop, BackgroundTask task) {
        this.tree = tree;
        this.desktop = desktop;
        this.task = task;
    }

    @Override
    public final void keyTyped(final KeyEvent e) {
    }

    @Override
    public final void keyPressed(final KeyEvent e) {
        // In desktop mode, Ctrl or Meta with M or C goes to the slide show panel and does not stop
        // the show, and any key pressed without those modifiers ends it.
        if (desktop) {
            if (e.isControlDown() || e.isMetaDown()) {
                if (e.getKeyCode() == KeyEvent.VK_M) {
                    tree.slideShowPanel.handleKeyM();
                }
                if (e.getKeyCode() == KeyEvent.VK_C) {
                    tree.slideShowPanel.handleKeyC();
                }
            } else {
                task.cancel();
                tree.slideShowThread.interrupt();
            }
        } else {
            // Otherwise only the arrows and Escape act: an arrow sets the direction before
            // interrupting, and Escape cancels; other keys are ignored.
            if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                tree.forward = false;
                tree.slideShowThread.interrupt();
            } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                tree.forward = true;
                tree.slideShowThread.interrupt();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                task.cancel();
                tree.slideShowThread.interrupt();
            }
        }
    }

    @Override
    public final void keyReleased(final KeyEvent e) {
    }
}
