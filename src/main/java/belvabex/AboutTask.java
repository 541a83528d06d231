/*
 * Gathers the properties of the action's image files on a worker thread and then shows them in a
 * read-only table dialog. doInBackground builds one row per button, asks ExifTool for each file's
 * image size and original date, and adds up totalSize. done, which runs on the event thread
 * afterwards, reads those rows and that total.
 */
package belvabex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Shows the name, folder, size, dimensions, date taken and date modified of the action's files.
 */
final class AboutTask extends BackgroundTask {

	private static final String[] COLUMNS = { "Name", "Folder", "Size", "Dimensions", "Date Taken", "Modified" };

	private final AboutAction action;
	private long totalSize;

	AboutTask(AboutAction action, JFrame frame) {
		super(true, frame);
		this.action = action;
	}

	@Override
	protected Object doInBackground() throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		DateFormat format = DateFormat.getDateTimeInstance();
		for (Object o : action.buttons) {
			ImageFile data = ((ImageButton) o).data;
			File file = new File(data.folder, data.fileName);
			setMessage(file.getAbsolutePath());
			String dimensions = "", taken = "";
			try {
				// With -s2 ExifTool prints "Tag: value" lines. The offsets 11 and 18 skip the
				// "ImageSize: " and "DateTimeOriginal: " prefixes, and "6000x4000" becomes "6000 x
				// 4000".
				for (String line : ImageLoader.runExifTool("-s2", "-ImageSize", "-DateTimeOriginal", file.getAbsolutePath()).response) {
					if (line.startsWith("ImageSize: "))
						dimensions = line.substring(11).replace("x", " x ");
					else if (line.startsWith("DateTimeOriginal: "))
						taken = line.substring(18);
				}
			} catch (IOException e) {
				// without ExifTool the two columns stay empty
			}
			// Only done reads totalSize, and done runs after the loop has finished.
			totalSize += file.length();
			rows.add(new Object[] { data.fileName, data.folder, sizeText(file.length()), dimensions, taken,
					format.format(new Date(file.lastModified())) });
			// advance throws once the task is cancelled, which ends the loop. failed then runs
			// instead of done.
			advance();
		}
		return rows;
	}

	@Override
	protected void done(Object result) {
		@SuppressWarnings("unchecked")
		List<Object[]> rows = (List<Object[]>) result;
		JTable table = new JTable(rows.toArray(new Object[rows.size()][]), COLUMNS);
		// A null default editor keeps every cell from being edited.
		table.setDefaultEditor(Object.class, null);
		JScrollPane scroll = new JScrollPane(table);
		// The height is 40 plus one row height per file, capped at 400. For example, 5 rows of 16
		// pixels give 120.
		scroll.setPreferredSize(new Dimension(800, Math.min(400, 40 + rows.size() * table.getRowHeight())));
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(new JLabel(rows.size() + " files, " + sizeText(totalSize)), BorderLayout.NORTH);
		panel.add(scroll, BorderLayout.CENTER);
		JOptionPane.showMessageDialog(BelvaBex.mainFrame, panel, "Properties", JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Bytes in the largest unit that keeps the number at 1 or more, e.g. 1536 gives "1.5 KB".
	 */
	private static String sizeText(long bytes) {
		String[] units = { "bytes", "KB", "MB", "GB" };
		double size = bytes;
		int unit = 0;
		// The loop stops at GB, so 5 TB shows as about 5120.0 GB. For 1536 bytes it runs once:
		// size becomes 1.5 and unit becomes 1.
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		// Below 1024 the exact byte count is shown, without a decimal.
		return unit == 0 ? bytes + " bytes" : String.format("%.1f %s", size, units[unit]);
	}
}
