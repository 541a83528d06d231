/*
 * Forwards each button click to Configuration.clearThumbnailCache, passing the Configuration
 * stored at construction; the ActionEvent itself is ignored.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Clear Thumbnail Cache button: asks, then clears the cache.
 */
final class ClearThumbnailCacheListener implements ActionListener
{
    private Configuration configuration;

    ClearThumbnailCacheListener(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        Configuration.clearThumbnailCache(configuration);
    }
}
