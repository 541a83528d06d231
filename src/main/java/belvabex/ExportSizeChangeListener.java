package belvabex;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Original Size box: enables the width and height fields only while it is unchecked.
 */
final class ExportSizeChangeListener implements ChangeListener
{
    private Configuration configuration;

    ExportSizeChangeListener(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        // Change events also fire on rollover and press, not only on toggles, so this update runs
        // often and must be harmless to repeat.
        Configuration.updateExportSizeFields(configuration);
    }
}
