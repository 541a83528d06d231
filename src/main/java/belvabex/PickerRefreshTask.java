/*
 * Stops any running tree build in the background, then in done tells the user if one was stopped.
 * It then applies the picker panel's current value as tree options, passing true where the
 * settings-file loads pass false.
 */
package belvabex;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

final class PickerRefreshTask extends BackgroundTask
{
    private PickerPanel picker;

    PickerRefreshTask(JFrame[] frames, PickerPanel pickerPanel) {
        super(frames);
        picker = pickerPanel;
    }

    @Override
    protected final Object doInBackground() {
        return BelvaBex.stopTreeBuild();
    }

    @Override
    protected final void done(Object obj) {
        if (((Boolean)obj).booleanValue()) {
            JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Options changed. Tree build stopped.");
        }
        
        BelvaBex.applyTreeOptions(picker.getValue(), true);
    }
}
