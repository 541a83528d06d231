/*
 * Watches the value property of a JOptionPane shown in a dialog that holds a JSPanel2. Clear Map
 * asks for confirmation and empties the shared JSInterface map on yes; it then resets the pane's
 * value so the dialog stays open. OK closes the dialog and starts an ApplyMapSettingsTask, which
 * reads this listener's panel. Any other value just closes the dialog.
 */
package belvabex;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

final class MapDialogListener implements PropertyChangeListener
{
    final JSPanel2 panel;
    private JDialog dialog;
    private JOptionPane optionPane;

    MapDialogListener(JDialog d, JOptionPane op, JSPanel2 inspector) {
        dialog = d;
        optionPane = op;
        panel = inspector;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        if (dialog.isVisible() && e.getSource() == optionPane && prop.equals("value")) {
            // Resetting the value after Clear Map fires another change carrying
            // UNINITIALIZED_VALUE, which this return ignores; the reset also lets a second press
            // of the same button fire again.
            if (e.getNewValue() == JOptionPane.UNINITIALIZED_VALUE) return;
            
            if (e.getNewValue().equals("Clear Map")) {
                if (JOptionPane.showConfirmDialog(panel, "There are " + JSInterface.getMap().size() + 
                        " entries in the map.\nAre you sure you want to clear the map?", "JavaScript Map", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    JSInterface.getMap().clear();
                }
                optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
                return;
            }
            
            // user clicked "OK"
            if (e.getNewValue().equals("OK")) {
                dialog.dispose();
                new ApplyMapSettingsTask(this, BelvaBex.mainFrame).start();
            }
            else {
                dialog.dispose();
            }
        }
    }
}
