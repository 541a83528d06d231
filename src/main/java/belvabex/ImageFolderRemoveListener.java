/*
 * Button listener that forwards every action event to the removeLib method of the
 * ImageFolderBrowserPanel it was built with.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ImageFolderRemoveListener implements ActionListener
{
    private ImageFolderBrowserPanel bp;

    ImageFolderRemoveListener(ImageFolderBrowserPanel bp)
    {
        this.bp = bp;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        this.bp.removeLib();
    }
}
