package belvabex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;

import swingtask.UserCancelException;

/**
 * Writes the files of the action's buttons to an M3U playlist. pathType 0 writes absolute paths,
 * 1 paths relative to the playlist's folder.
 */
final class PlaylistTask extends BackgroundTask {

	private final PlaylistAction action;
	private final int pathType;
	private final File file;

	PlaylistTask(PlaylistAction action, JFrame frame, int pathType, File file) {
		super(true, frame);
		this.action = action;
		this.pathType = pathType;
		this.file = file;
	}

	/**
	 * Collects the entries first, so a cancel leaves any existing playlist untouched.
	 */
	@Override
	protected Object doInBackground() throws IOException, UserCancelException {
		StringBuilder data = new StringBuilder();
		// Entries follow the order of the buttons. Every element must be an ImageButton, or the
		// cast throws ClassCastException.
		for (Object button : action.buttons)
			ImageTree.writePlaylistEntries(((ImageButton) button).node, file, this, true, data, pathType);
		// The file is opened, and so truncated, only after every entry is collected. It is written
		// as UTF-8 and closed even when writing fails.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			out.write(data.toString());
		}
		return null;
	}
}
