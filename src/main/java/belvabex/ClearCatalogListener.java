package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Clear Selected Catalog button: asks, then clears the catalog chosen in the combo box.
 */
final class ClearCatalogListener implements ActionListener
{
    private Configuration configuration;

    ClearCatalogListener(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // The work is done by Configuration's static helper, which is passed the Configuration
        // given at construction.
        Configuration.clearSelectedCatalog(configuration);
    }
}
