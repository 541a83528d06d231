/*
 * Opens a settings file picked by the user. In the background it prepares the import and stops any
 * tree build. done records the file in the recent list and the settings menu, loads it as the
 * active prefs and rebuilds images and scripts. The recent list and the menu items from index 3 on
 * are kept in step, newest first, with at most 20 entries.
 */
package belvabex;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

final class OpenSettingsTask extends BackgroundTask
{
    private File file;

    OpenSettingsTask(JFrame[] frames, File f) {
        super(frames);
        file = f;
    }

    @Override
    protected final Object doInBackground() {
        BelvaBex.prepareImport();
        return BelvaBex.stopTreeBuild();
    }

    @Override
    protected final void done(Object obj) {
        if (((Boolean)obj).booleanValue()) {
            JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Options changed. Tree build stopped.");
        }
        
        String absPath = file.getAbsolutePath();
        ArrayList<String> recentList;
        // A path already listed has its existing menu item moved to index 3; a new path gets a new
        // ImportRecentAction item there, with a separator appended first when only the two leading
        // items exist.
        if ((recentList = AppPrefs.getInstance().getRecentFiles()).contains(absPath)) {
            // recent entries start after the first three menu items
            int index = recentList.indexOf(absPath);
            JMenuItem recentMenu = BelvaBex.settingsMenu.getItem(index + 3);
            BelvaBex.settingsMenu.remove(index + 3);
            BelvaBex.settingsMenu.insert(recentMenu, 3);
            recentList.remove(absPath);
        }
        else {
            if (BelvaBex.settingsMenu.getItemCount() == 2) BelvaBex.settingsMenu.addSeparator();
            BelvaBex.settingsMenu.insert(new BelvaBex.ImportRecentAction(absPath), 3);
        }
        
        // For example, with 20 entries already listed the new path makes 21, so index 20, the
        // oldest, leaves the list and its item at 20 + 3 = 23 leaves the menu.
        recentList.add(0, absPath);
        if (recentList.size() > 20) {
            BelvaBex.settingsMenu.remove(23);
            recentList.remove(20);
        }

        // These persistent names come from the current prefs, read before the loaded file becomes
        // current, and are carried over into it.
        ArrayList persistentArray = AppPrefs.getInstance().getPersistentNames();

        AppPrefs prefs = AppPrefs.load(file);

        BelvaBex.setPrefs(prefs);
        BelvaBex.applyTreeOptions(prefs.getTreeOptions(), false);
        ExifPane.getInstance().setFields(prefs.getExifFields());
        // A persistent name that is not among the current names is reset to "Default".
        if (!persistentArray.contains(prefs.getPersistentName())) prefs.setPersistentName("Default");
        prefs.setPersistentNames(persistentArray);
        prefs.setRecentFiles(recentList);

        ImagePanel.getInstance().reset();
        ThumbnailPanel.getInstance().setPainter(null);
        ThumbnailPanel.getInstance().setPreviewPainter(null);
        boolean hadPrimary = BelvaBex.primaryList.size() > 0;
        boolean hadSecondary = BelvaBex.secondaryList.size() > 0;
        BelvaBex.primaryList.clear();
        BelvaBex.removeScriptMenus();
        BelvaBex.secondaryList.clear();

        BelvaBex.scriptEngine.callFunction("onUnload");
        BelvaBex.reloadScripts();
        BelvaBex.scriptEngine.callFunction("onLoadSettings");
        BelvaBex.updatePrimary(hadPrimary);
        BelvaBex.updateSecondary(hadSecondary);
        BelvaBex.refreshUI();
    }
}
