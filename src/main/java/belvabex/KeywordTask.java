/*
 * Writes a comma-separated keyword string, in the given mode, to a set of images in the
 * background. The set is either the ImageButtons passed in or, when the list is null, every file
 * found recursively under the node. The exif update begun before the loop is ended in cleanup, and
 * a failure is logged and reported in an error dialog.
 */
package belvabex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

final class KeywordTask extends BackgroundTask {

    private List files;
    private DefaultMutableTreeNode node;
    private String keywords;
    private int mode;

    KeywordTask(final JFrame[] dialogs, final List files,
            final DefaultMutableTreeNode node,
            final String keywords, final int mode) {
        super(true, dialogs);
        this.files = files;
        this.node = node;
        this.keywords = keywords;
        this.mode = mode;
    }

    /**
     * Add the keywords to each selected image in the background.
     *
     * @return null
     * @throws java.io.IOException thrown if the keywords can't be written
     */
    @Override
    protected final Object doInBackground() throws IOException, ClassNotFoundException {
        ArrayList<ImageFile> imageFiles = new ArrayList<>();
        // if files not specified, all files under the node recursively
        // are selected.
        if (files == null) {
            ImageTree.collectFiles(imageFiles, node);
        } else {
            Iterator it = files.iterator();
            while (it.hasNext()) {
                // Each element of a non-null list must be an ImageButton; its data field supplies
                // the image file.
                ImageButton button = (ImageButton) it.next();
                imageFiles.add(button.data);
            }
        }
        // Paired with the endExifUpdate call in cleanup.
        BelvaBex.beginExifUpdate();
        for (final ImageFile imageFile : imageFiles) {
            String absolutePath = imageFile.folder + File.separatorChar + imageFile.fileName;
            File file = new File(absolutePath);
            // The full path is shown as the progress message before that file is written.
            setMessage(absolutePath);
            // The same string is split again for each file; "a,b" gives two words, which go with
            // the mode and this task to addKeywords.
            String[] words = ImageLoader.split(keywords, ',');
            ImageLoader.addKeywords(words, file, mode, this);
        }
        return null;
    }

    @Override
    protected final void done(final Object result) {
    }

    @Override
    protected final void cleanup() {
        BelvaBex.endExifUpdate();
    }

    @Override
    protected final void failed(final Throwable e) {
        Logger.getLogger(ImageTree.class.getName()).log(Level.SEVERE, null, e);
        JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Unable to add keywords.", "Error.", JOptionPane.ERROR_MESSAGE);
    }
}
