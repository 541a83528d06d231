/*
 * Reopens a settings file chosen from the recent-files entries of the settings menu. In the
 * background it calls prepareImport and stops any tree build. done reports a stopped build and
 * then checks that the path still names a regular file. If so, it moves the menu item and list
 * entry to the top and loads the file as the new prefs, keeping the current persistent names and
 * recent list. It then resets images, caches and scripts, runs onLoadSettings and refreshes the
 * UI. If the file is gone, its entry leaves both menu and list and an error dialog is shown.
 */
package belvabex;

import java.io.File;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

final class ImportRecentTask extends BackgroundTask
{
    private Action recentAction;
    private BelvaBex.ImportRecentAction importAction;

    ImportRecentTask(BelvaBex.ImportRecentAction action, JFrame[] frames, Action menuAction) {
        super(frames);
        importAction = action;
        recentAction = menuAction;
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
        
        ArrayList<String> recentList = AppPrefs.getInstance().getRecentFiles();
        
        File f;
        if ((f = new File(importAction.path)).exists() && !f.isDirectory()) {
            // recent entries start after the first three menu items
            BelvaBex.settingsMenu.remove(recentList.indexOf(importAction.path) + 3);
            // With only two items left, no separator is present, so one is appended at index 2
            // before the item goes back in at index 3.
            if (BelvaBex.settingsMenu.getItemCount() == 2) BelvaBex.settingsMenu.addSeparator();
            BelvaBex.settingsMenu.insert(recentAction, 3);
            // Moving the path to the front keeps list index i matched to menu index i + 3.
            recentList.remove(importAction.path);
            recentList.add(0, importAction.path);
            // Persistent names are read from the current prefs before the loaded file replaces
            // them.
            ArrayList persistentArray = AppPrefs.getInstance().getPersistentNames();

            AppPrefs prefs = AppPrefs.load(new File(importAction.path));

            BelvaBex.setPrefs(prefs);
            BelvaBex.applyTreeOptions(prefs.getTreeOptions(), false);
            ExifPane.getInstance().setFields(prefs.getExifFields());
            // A persistent name in the loaded file that is not among the current names falls back
            // to "Default".
            if (!persistentArray.contains(prefs.getPersistentName())) prefs.setPersistentName("Default");
            prefs.setPersistentNames(persistentArray);
            prefs.setRecentFiles(recentList);

            ImagePanel.getInstance().reset();
            ThumbnailPanel.getInstance().setPainter(null);
            ThumbnailPanel.getInstance().setPreviewPainter(null);
            BelvaBex.imageCache.clear();
            boolean hadPrimary = BelvaBex.primaryList.size() > 0;
            boolean hadSecondary = BelvaBex.secondaryList.size() > 0;
            BelvaBex.primaryList.clear();
            BelvaBex.removeScriptMenus();
            BelvaBex.secondaryList.clear();

            BelvaBex.scriptEngine.callFunction("onUnload");
            BelvaBex.reloadScripts();
            BelvaBex.updatePrimary(hadPrimary);
            BelvaBex.updateSecondary(hadSecondary);
            // Here onLoadSettings runs after both lists are updated.
            BelvaBex.scriptEngine.callFunction("onLoadSettings");
            BelvaBex.refreshUI();
        }
        else {
            BelvaBex.settingsMenu.remove(recentList.indexOf(importAction.path) + 3);
            // If three items remain, only the two leading items and the separator are left, so the
            // separator at index 2 is removed too.
            if (BelvaBex.settingsMenu.getItemCount() == 3) BelvaBex.settingsMenu.remove(2);
            recentList.remove(importAction.path);
            JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Unable to import setting.", "Missing File", JOptionPane.ERROR_MESSAGE);
        }
    }
}
