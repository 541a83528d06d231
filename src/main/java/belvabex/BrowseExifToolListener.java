/*
 * Hands each button click to Configuration.browseExifTool with the Configuration given at
 * construction; the event itself is not read.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Browse button: picks the ExifTool executable.
 */
final class BrowseExifToolListener implements ActionListener
{
    /**
     * Set once by the constructor and passed on unchanged on every click.
     */
    private Configuration configuration;

    BrowseExifToolListener(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        Configuration.browseExifTool(configuration);
    }
}
