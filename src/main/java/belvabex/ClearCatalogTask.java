package belvabex;

import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;

/**
 * Deletes a catalog's database files and removes the catalog from the list in the settings and in
 * the Options dialog. "Default" is emptied but stays in the list. The catalog must be closed.
 */
final class ClearCatalogTask extends BackgroundTask
{
    // the files H2 keeps for one database
    private static final String[] SUFFIXES = { ".mv.db", ".trace.db", ".lock.db" };

    private final Configuration configuration;
    private final String catalog;

    ClearCatalogTask(Configuration configuration, JFrame[] frames, String catalog) {
        super(frames);
        this.configuration = configuration;
        this.catalog = catalog;
    }

    @Override
    protected Object doInBackground() throws Exception {
        // The folder is built by plain concatenation, so dataDirectory must end with a separator.
        File dir = new File(BelvaBex.dataDirectory + "database");
        for (String suffix : SUFFIXES) {
            File f = new File(dir, catalog + suffix);
            // A missing file is skipped. The first file that will not delete stops the loop, so
            // later suffixes stay.
            if (f.exists() && !f.delete()) {
                throw new IOException("Could not delete " + f.getAbsolutePath());
            }
        }
        return null;
    }

    @Override
    protected void done(Object result) {
        AppPrefs prefs = AppPrefs.getInstance();
        // Default keeps its place in the settings and the combo box; only its files are gone.
        if (!catalog.equals("Default")) {
            prefs.removeDatabase(catalog);
            configuration.dbComboBox.removeItem(catalog);
            // When the cleared catalog was the current one, Default takes over, so the setting
            // never names a removed catalog.
            if (catalog.equals(prefs.getCurrentCatalog())) {
                prefs.setDatabase("Default");
            }
            AppPrefs.flush(null);
        }
        // Reselects the current catalog, which may have changed above.
        configuration.dbComboBox.setSelectedItem(prefs.getCurrentCatalog());
        setMessage("Catalog " + catalog + " cleared.");
    }
}
