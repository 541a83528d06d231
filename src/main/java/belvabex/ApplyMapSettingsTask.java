/*
 * Saves the settings from the map dialog's panel, then rebuilds the image and script state. In the
 * background it stops any tree build, which returns a Boolean telling whether a build was stopped.
 * done reports a stopped build and stores the panel's script settings. It then clears the image,
 * thumbnail and cache state, empties both lists and removes the script menus. Last, onUnload runs,
 * the scripts reload and both lists are updated.
 */
package belvabex;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

final class ApplyMapSettingsTask extends BackgroundTask
{
    private MapDialogListener listener;

    ApplyMapSettingsTask(MapDialogListener listener, JFrame... frames) {
        super(frames);
        this.listener = listener;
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
        
        AppPrefs.getInstance().setScriptSettings(this.listener.panel.getSettings());
        ImagePanel.getInstance().reset();
        ThumbnailPanel.getInstance().setPainter(null);
        ThumbnailPanel.getInstance().setPreviewPainter(null);
        BelvaBex.imageCache.clear();
        // Whether each list held entries is read before the lists are cleared, so the update calls
        // can still tell.
        boolean hadPrimary = BelvaBex.primaryList.size() > 0;
        boolean hadSecondary = BelvaBex.secondaryList.size() > 0;
        BelvaBex.primaryList.clear();
        BelvaBex.removeScriptMenus();
        BelvaBex.secondaryList.clear();
        // onUnload runs in the current script scope before reloadScripts is called.
        BelvaBex.scriptEngine.callFunction("onUnload");
        BelvaBex.reloadScripts();
        BelvaBex.updatePrimary(hadPrimary);
        BelvaBex.updateSecondary(hadSecondary);
    }
}
