package belvabex;

import java.io.File;

import javax.swing.JFrame;

/**
 * Deletes the thumbnail cache (Options, "Clear Thumbnail Cache"); the catalogs and settings in
 * the same folder stay.
 */
final class ClearThumbnailCacheTask extends BackgroundTask {

	ClearThumbnailCacheTask(JFrame frame) {
		super(frame);
	}

	@Override
	protected Object doInBackground() throws Exception {
		Configuration.deleteRecursively(new File(BelvaBex.cacheDir), this);
		// the folder for extracted .xz files goes with the cache; opening one needs it back
		new File(BelvaBex.dataDirectory, "temp").mkdirs();
		return null;
	}

	@Override
	protected void done(Object result) {
		// Locked like the other users of imageCache. This drops the in-memory thumbnails whose
		// files were just deleted.
		synchronized (BelvaBex.imageCache) {
			BelvaBex.imageCache.clear();
		}
		StatusBar.getInstance().show("Thumbnail cache cleared", 5000, false);
	}
}
