package belvabex;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Handles the Filters dialog's buttons. "OK" makes the panel's filters the active filters (saved
 * too when "Restore Filters at Startup" is on) and rebuilds the catalog tree. "Reset" empties the
 * panel and keeps the dialog open. Any other value just closes it.
 */
final class FilterDialogListener implements PropertyChangeListener
{
    private final JDialog dialog;
    private final JOptionPane optionPane;
    private final MainFilterPanel panel;

    FilterDialogListener(JDialog d, JOptionPane op, MainFilterPanel p) {
        dialog = d;
        optionPane = op;
        panel = p;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent e) {
        // Ignores other properties and values set while the dialog is hidden.
        if (!dialog.isVisible() || e.getSource() != optionPane || !e.getPropertyName().equals("value")) return;
        // Resetting the value below fires this listener again; that event is ignored.
        if (e.getNewValue() == JOptionPane.UNINITIALIZED_VALUE) return;

        if ("Reset".equals(e.getNewValue())) {
            panel.resetFilters();
            panel.revalidate();
            // JOptionPane fires only when its value changes. Without this reset, a second click on
            // Reset would set "Reset" again and fire nothing.
            optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
            return;
        }
        // OK, Cancel and closing the window all dispose the dialog.
        dialog.dispose();
        if ("OK".equals(e.getNewValue())) {
            BelvaBex.activeFilters = panel.getFilters();
            AppPrefs prefs = AppPrefs.getInstance();
            if (prefs.isSaveFilters()) {
                prefs.setSavedFilters(BelvaBex.activeFilters);
                // Written out right away instead of waiting for exit.
                AppPrefs.flush(null);
            }
            // The tree is rebuilt so the new filters take effect.
            BelvaBex.buildTreeLater(null, true);
        }
    }
}
