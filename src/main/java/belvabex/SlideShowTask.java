/*
 * Runs a slide show in the background, starting at the chosen file, over the given image buttons
 * or, when none are given, over every file under the node. The running thread is published on the
 * tree so the key and mouse listeners can interrupt it. Cleanup leaves full-screen, disposes the
 * frame and resets the tree's slide show state.
 */
package belvabex;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;

import swingtask.UserCancelException;

final class SlideShowTask extends BackgroundTask {

    private List files;
    private DefaultMutableTreeNode node;
    private ImageFile file;
    private JFrame frame;
    private DisplayMode displayMode;
    private GraphicsDevice device;
    private DisplayMode originalMode;
    private ImageTree tree;

    SlideShowTask(final ImageTree tree, final JFrame[] dialogs, final List files,
            final DefaultMutableTreeNode node,
            final ImageFile file,
            final JFrame frame, final DisplayMode mode, final GraphicsDevice device,
            final DisplayMode originalDisplayMode) {
        super(dialogs);
        this.tree = tree;
        this.files = files;
        this.node = node;
        this.file = file;
        this.frame = frame;
        this.displayMode = mode;
        this.device = device;
        this.originalMode = originalDisplayMode;
    }

    /**
     * Run the slide show over the selected images.
     *
     * @return null
     * @throws IOException if an image can't be loaded
     */
    @Override
    protected final Object doInBackground() throws IOException, UserCancelException {
        // Stored before the show starts, so an interrupt from a listener reaches this thread.
        tree.slideShowThread = Thread.currentThread();
        ArrayList<ImageFile> imageFiles = new ArrayList<>();
        // if files not specified, all files under the node recursively
        // are selected.
        if (files == null) {
            ImageTree.collectFiles(imageFiles, node);
        } else {
            Iterator it = files.iterator();
            while (it.hasNext()) {
                ImageButton button = (ImageButton) it.next();
                imageFiles.add(button.data);
            }
        }
        ImageTree.runSlideShow(tree,
                imageFiles, this, tree.slideShowPanel, file);
        return null;
    }

    @Override
    protected final void cleanup() {
        // Clearing the thread reference and setting forward back to true returns the tree to its
        // state before a show.
        tree.slideShowThread = null;
        tree.forward = true;
        frame.dispose();
        // The main frame is made visible again only when a display mode was given.
        if (displayMode != null) {
            BelvaBex.setMainFrameVisible(true);
        }
        ImageTree.getInstance().requestFocus();
        // The original display mode is restored only when the fsreset system property is exactly
        // "true"; full-screen is left in every case.
        if ("true".equals(System.getProperty("fsreset"))) {
            device.setDisplayMode(originalMode);
        }
        device.setFullScreenWindow(null);
        tree.slideShowPanel.setPainter(null);
        tree.slideShowPanel = null;
    }

    @Override
    protected final void failed(final Throwable e) {
        // A user cancel is not reported; other failures go to the base handler.
        if (e instanceof UserCancelException) {
            return;
        }
        super.failed(e);
    }
}
