package belvabex;

import java.io.File;
import java.io.IOException;

import javax.swing.JMenuItem;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Context menu of an image leaf: the folder menu's items applied to the leaf, plus Show on Map
 * when the file has GPS coordinates.
 */
class ImagePopup extends RootPopup {

	/**
	 * The leaf gets the folder menu's items through the three-argument super call. Show on Map is
	 * added only when readPosition returns both coordinates.
	 */
	private ImagePopup(ImageTree tree, DefaultMutableTreeNode node, ImageFile imageFile) {
		super(tree, node, imageFile);
		double[] position = readPosition(imageFile);
		if (position != null) {
			final double lat = position[0], lon = position[1];
			addSeparator();
			JMenuItem item = add(new JMenuItem("Show on Map"));
			item.addActionListener(e -> MainPane.getInstance().showMap(mapUrl(lat, lon), imageFile, lat, lon));
		}
	}

	/**
	 * The menu for the tree node that holds imageFile.
	 */
	static ImagePopup create(ImageFile imageFile) {
		ImageTree tree = ImageTree.getInstance();
		DefaultMutableTreeNode node = tree.lastSelected;
		// lastSelected is reused only when it holds this same ImageFile instance (identity, not
		// equals). Otherwise the node is looked up.
		if (node == null || node.getUserObject() != imageFile)
			node = ImageTree.findNode(imageFile);
		return new ImagePopup(tree, node, imageFile);
	}

	/**
	 * Latitude and longitude in signed decimal degrees, or null when the file has no GPS position.
	 */
	static double[] readPosition(ImageFile imageFile) {
		// An .xz file is read through the file ImageTree.extractXz returns. Other files are read
		// in place, from their folder.
		File file = imageFile.fileName.endsWith(".xz") ? ImageTree.extractXz(imageFile)
				: new File(imageFile.folder, imageFile.fileName);
		String lat = null, lon = null;
		try {
			// -n prints the coordinates as signed decimal numbers, e.g. "GPSLatitude: -33.8568".
			String[] lines = ImageLoader.runExifTool("-n", "-s2", "-GPSLatitude", "-GPSLongitude",
					file.getAbsolutePath()).response;
			for (String line : lines) {
				if (line.startsWith("GPSLatitude:"))
					lat = line.substring(line.indexOf(':') + 1).trim();
				else if (line.startsWith("GPSLongitude:"))
					lon = line.substring(line.indexOf(':') + 1).trim();
			}
			// Both tags must be present. A file that has only one of them has no position.
			if (lat == null || lon == null)
				return null;
			return new double[]{Double.parseDouble(lat), Double.parseDouble(lon)};
		} catch (IOException | NumberFormatException e) {
			// A failed exiftool run or a value that is not a number also means no position.
			return null;
		}
	}

	/**
	 * For example, lat -33.8568 and lon 151.2153 give ".../place/-33.8568,151.2153/data=...". The
	 * numbers are written as Java's double-to-string gives them.
	 */
	static String mapUrl(double lat, double lon) {
		return "https://www.google.com/maps/place/" + lat + "," + lon + "/data=!3m1!1e3";
	}
}
