/*
 * Reads the EXIF metadata of the button's image file in the background. It then hands the list to
 * the EXIF pane, but only if that pane still has a file set.
 */
package belvabex;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JFrame;

final class ExifLoadTask extends BackgroundTask {

	private ImageButton button;
	
	ExifLoadTask(ImageButton button, JFrame... frames) {
		super(frames);
		this.button = button;
	}

	@Override
	final protected void done(Object result) {
		List metadatas = (List) result;
		// If the pane was cleared while the read ran, for example by switching to thumbnails, the
		// result is dropped.
		if (ExifPane.getInstance().getFile() != null) {
			ExifPane.getInstance().showExif(metadatas, button.data);
		}
	}

	@Override
	final protected Object doInBackground() throws IOException {
		return ImageLoader.readExif(new File(button.data.folder, button.data.fileName));
	}

	
}
