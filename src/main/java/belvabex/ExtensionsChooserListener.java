/*
 * Forwards each action event to the static Configuration.chooseExtensions, passing the
 * Configuration given at construction; nothing from the event itself is read.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Choose button: picks file extensions from those ExifTool supports.
 */
final class ExtensionsChooserListener implements ActionListener
{
    private Configuration configuration;

    ExtensionsChooserListener(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        Configuration.chooseExtensions(configuration);
    }
}
