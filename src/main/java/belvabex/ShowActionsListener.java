package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * "Allow Actions that Change EXIF Data" box: shows or hides the EXIF-writing menu items at once.
 * Popup menus read the setting when they are built, so the next one shown follows the box.
 */
final class ShowActionsListener implements ActionListener
{
    private Configuration configuration;

    ShowActionsListener(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // The box state is read from the configuration and stored in the preferences, where the
        // next popup menu reads it.
        AppPrefs.getInstance().setShowActions(configuration.isShowActionsEnabled());
    }
}
