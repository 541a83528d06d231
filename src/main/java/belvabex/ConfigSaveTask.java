/*
 * Applies the options dialog once any running tree build has been stopped in the background: the
 * tree is cleared, the fields are checked and copied into BelvaBex's static settings, and
 * everything is written to the user preferences. An invalid field shows an error dialog and
 * returns before the remaining settings are applied, and a changed ExifTool path starts a separate
 * tag-loading task.
 */
package belvabex;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

final class ConfigSaveTask extends BackgroundTask {

    private Configuration configPanel;

    ConfigSaveTask(final JFrame[] dialogs, final Configuration configPanel) {
        super(dialogs);
        this.configPanel = configPanel;
    }

    /**
     * Stop a running image tree build.
     *
     * @return Boolean
     */
    @Override
    protected final Object doInBackground() {
        return BelvaBex.stopTreeBuild();
    }

    @Override
    protected final void done(final Object result) {
        // The tree is cleared before any validation, so even a rejected dialog leaves an empty
        // tree.
        BelvaBex.clearTree();
        // a running tree build was stopped, so inform the user.
        if ((Boolean) result) {
            JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Options changed. Tree build stopped.");
        }
        int w = 0;
        try {
            // Both sizes must parse as positive integers; surrounding spaces are trimmed, so " 800
            // " gives 800, while "0" or "-5" reach the catch through the thrown exception.
            w = Integer.parseInt(configPanel.widthField.getText().trim());
            int h = Integer.parseInt(configPanel.heightField.getText().trim());
            if (w <= 0 || h <= 0) {
                throw new Exception("invalid");
            }
            BelvaBex.exportWidth = w;
            BelvaBex.exportHeight = h;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(BelvaBex.mainFrame,
                    "Invalid Export Size", "Configuration Error", JOptionPane.ERROR_MESSAGE);
            // Returning here skips every later setting and the preference write.
            return;
        }
        try {
            // This field is not trimmed before parsing, and the export size is already stored in
            // BelvaBex by the time this parse can fail.
            BelvaBex.slideShowDelay = Integer.parseInt(configPanel.slideshowField.getText());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(BelvaBex.mainFrame,
                    "Invalid Slideshow Delay", "Configuration Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // A negative delay is clamped rather than rejected, so "-3" is stored and saved as 0.
        if (BelvaBex.slideShowDelay < 0) {
            BelvaBex.slideShowDelay = 0;
        }

        File file = configPanel.getExifPath();
        BelvaBex.exportExif = configPanel.exportExifCB.isSelected();
        BelvaBex.exportSize = configPanel.exportSizeCB.isSelected();
        BelvaBex.applyPainter = configPanel.applyPainterCB.isSelected();

        String txt = configPanel.extField.getText();
        // Whitespace-only text becomes the empty string; any other text is kept exactly as typed,
        // untrimmed.
        if (txt.trim().length() != 0) {
            BelvaBex.extensions = txt;
        } else {
            BelvaBex.extensions = "";
        }

        txt = configPanel.gfxMagicField.getText();
        if (txt.trim().length() > 0) {
            // The set is replaced, not merged, and each comma-separated part is upper-cased, so
            // "cr2,nef" gives CR2 and NEF.
            String[] parts = ImageLoader.split(txt, ',');
            BelvaBex.gfxMagicExtensions.clear();
            for (int i = 0; i < parts.length; i++) {
                BelvaBex.gfxMagicExtensions.add(parts[i].toUpperCase());
            }
        } else {
            BelvaBex.gfxMagicExtensions.clear();
        }

        // save the options to the user prefs
        AppPrefs userPrefs = AppPrefs.getInstance();
        // An empty selection keeps the current catalog; a non-empty name becomes the current
        // database and is also added to the list of known ones.
        txt = ((String) configPanel.dbComboBox.getSelectedItem()).trim();
        if (!txt.isEmpty()) {
            // another catalog: the open connection belongs to the old one
            if (!txt.equals(userPrefs.getCurrentCatalog())) BelvaBex.closeCatalog();
            userPrefs.setDatabase(txt);
            userPrefs.addDatabase(txt);
        }
        userPrefs.setGfxMagicExtensions(BelvaBex.gfxMagicExtensions);
        userPrefs.setUseCache(configPanel.isThumbnailCacheEnabled());
        userPrefs.setSaveFilters(configPanel.isSaveFilterEnabled());
        userPrefs.setShowActions(configPanel.isShowActionsEnabled());
        // The dialog's checkbox turns backup off, so its value is inverted here.
        userPrefs.setExifToolBackupEnabled(!configPanel.isTurnOffBackupEnabled());
        userPrefs.setSortByDate(configPanel.isSortEnabled());
        userPrefs.setScanEnabled(configPanel.isScanEnabled());
        userPrefs.setRolloverEnabled(configPanel.isRolloverEnabled());
        userPrefs.setTagsEnabled(configPanel.isTagsEnabled());
        userPrefs.setCacheImages(configPanel.isCacheImagesEnabled());
        userPrefs.setNodeLimitEnabled(configPanel.isNodeLimitEnabled());
        userPrefs.setNodeLimit(configPanel.getNodeLimit());
        userPrefs.setDynamicLoad(configPanel.isDynaLoadEnabled());
        userPrefs.setNativeChooser(configPanel.isNativeChooserEnabled());
        userPrefs.setSlideShowDelay(BelvaBex.slideShowDelay);
        userPrefs.setExportWidth(BelvaBex.exportWidth);
        userPrefs.setExportHeight(BelvaBex.exportHeight);
        userPrefs.setExportExif(BelvaBex.exportExif);
        userPrefs.setExportSize(BelvaBex.exportSize);
        userPrefs.setApplyPainter(BelvaBex.applyPainter);
        // Only a non-null path that differs from the current one is saved and triggers reloading
        // the tag and group tables.
        if (file != null && !file.equals(BelvaBex.exifToolFile)) {
            BelvaBex.exifToolFile = file;
            userPrefs.setExifToolPath(BelvaBex.exifToolFile.getAbsolutePath());
            // load exiftool tags
            BackgroundTask task = new ExifToolLoadTask(BelvaBex.mainFrame);
            task.start();
        }
        userPrefs.setExtensions(BelvaBex.extensions);
        // write the prefs out
        AppPrefs.flush(null);
        // Runs after the flush, once every preference has been set.
        BelvaBex.applyScanOption();
    }
}
