/*
 * Singleton Swing tree whose nodes are folders (String user objects) or images (ImageFile user
 * objects). Selecting a node shows an image with its details or a folder's thumbnails, while
 * static helpers walk a subtree to copy or export files, collect items, write playlist lines and
 * chart folder sizes. loadImage picks a decoding route per file type, and the slide show cycles
 * through a file list on a task thread, stepping by the volatile forward flag. Model and instance
 * are static: getInstance must create the tree before resetTree, refreshIfThumbView or the
 * model-based walks use them.
 */
package belvabex;

import com.mortennobel.imagescaling.ResampleOp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.accessibility.AccessibleContext;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.io.IOUtils;
import org.tukaani.xz.XZInputStream;

import swingtask.UserCancelException;

/**
 * Most walks below tell nodes apart with instanceof String and cast every other user object to
 * ImageFile.
 */
public class ImageTree extends FixedPopupJTree implements TreeSelectionListener {
	/**
	 * Fixed pool of five threads, created in the constructor.
	 */
	ExecutorService pool = null;
	/**
	 * Set only from the belvabex.maximgsize system property; when non-null it replaces the size
	 * passed to loadImage.
	 */
	private static Dimension maxImageSize = null;
	/**
	 * Image cache; emptied by resetTree and whenever a folder's thumbnails are loaded.
	 */
	MaxSizeHashMap<ImageFile, Future<BufferedImage>> imageMap = new MaxSizeHashMap<ImageFile, Future<BufferedImage>>();
	private static ImageTree treeInstance = null;
	/**
	 * Shared model; getModel returns this field rather than the model kept by the JTree
	 * superclass.
	 */
	private static DefaultTreeModel treeModel = null;
	/**
	 * Node of the latest selection, null after the selection is cleared.
	 */
	DefaultMutableTreeNode lastSelected;
	/**
	 * Made from a 3x3 ARGB image, which starts fully transparent, so the pointer disappears over
	 * the full-screen slide show outside desktop mode.
	 */
	private static Cursor blankCursor = null;
	public ImagePanel slideShowPanel = null;
	/**
	 * Slide show direction, read by runSlideShow on the task thread; volatile so a change made on
	 * another thread is seen there.
	 */
	volatile boolean forward = true;
	Thread slideShowThread;
	/**
	 * Format names ImageIO can read, filled in the constructor; loadImage uses ImageIO directly
	 * only for file types found here.
	 */
	public static String readerFormats[];

	/**
	 * Private: instances come only from getInstance, which supplies the shared model.
	 */
	private ImageTree(TreeModel model) {
		super(model);
		// The cursor field is static, so it is built once and reused by any later instance.
		if (blankCursor == null)
			blankCursor = getToolkit().createCustomCursor(new BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "null");
		pool = Executors.newFixedThreadPool(5);
		int xIndex;
		// The belvabex.maximgsize property has the form WIDTHxHEIGHT, e.g. "1920x1080" gives a
		// Dimension of 1920 by 1080; a value that does not parse leaves maxImageSize unchanged.
		String maxSizeProperty = System.getProperty("belvabex.maximgsize");
		if (maxSizeProperty != null && (xIndex = maxSizeProperty.indexOf('x')) != -1) {
			try {
				int width = Integer.parseInt(maxSizeProperty.substring(0, xIndex));
				int height = Integer.parseInt(maxSizeProperty.substring(xIndex + 1));
				maxImageSize = new Dimension(width, height);
			} catch (Exception e) {
			}
		}
		// A non-opaque tree lets the parent's painting show behind the rows.
		setOpaque(false);
		setShowsRootHandles(true);
		// One node at a time, so valueChanged can rely on a single last selected component.
		getSelectionModel().setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
		addTreeSelectionListener(this);
		readerFormats = ImageIO.getReaderFormatNames();
		// A JTree shows per-row tooltips only after it is registered with the tooltip manager.
		ToolTipManager.sharedInstance().registerComponent(this);
		setCellRenderer(new SubstanceRenderer());
		addMouseListener(new TreeMouseListener(this));
	}

	/**
	 * Asks for a destination folder, starting in folder when it is not null, with the native AWT
	 * dialog or a JFileChooser depending on preferences. Returns null on cancel, on a native
	 * choice that is not a directory, or on a chooser choice that does not exist.
	 */
	public final File selectDestination(File folder) {
		File files[];
		File selectedFolder;
		if (AppPrefs.getInstance().isNativeChooser() && BelvaBex.useNativeDialogs()) {
			// On macOS this property makes the AWT FileDialog choose folders instead of files; it
			// is set back to false right after the dialog closes so later file dialogs pick files
			// again.
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			FileDialog dialog = new FileDialog(BelvaBex.mainFrame, "Select Destination Folder");
			dialog.setMultipleMode(false);
			dialog.setMode(FileDialog.LOAD);
			if (folder != null)
				dialog.setDirectory(folder.getAbsolutePath());
			dialog.setVisible(true);
			System.setProperty("apple.awt.fileDialogForDirectories", "false");
			// getFiles is empty when the dialog was cancelled.
			files = dialog.getFiles();
			if (files.length == 0)
				return null;
			if (!files[0].isDirectory()) {
				JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Please choose a directory.", "Error", JOptionPane.ERROR_MESSAGE);
				return null;
			}
			return files[0];
		}
		// The wait cursor covers building and showing the chooser and is reset once the dialog
		// returns.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(false);
		chooser.setApproveButtonText("Select");
		chooser.setDialogTitle("Select Destination Folder");
		if (folder != null)
			chooser.setCurrentDirectory(folder);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = chooser.showOpenDialog(BelvaBex.mainFrame);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		// Closing the chooser window also yields CANCEL_OPTION.
		if (returnVal == JFileChooser.CANCEL_OPTION)
			return null;
		selectedFolder = chooser.getSelectedFile();
		// A typed name can refer to a folder that is not there; it is rejected rather than
		// created.
		if (selectedFolder != null && !selectedFolder.exists()) {
			JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Folder does not exist.", "Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return selectedFolder;
	}

	/**
	 * Recursively copies or exports a subtree. Folder nodes become subfolders of destFolder and
	 * image nodes become files. With nodeOnly set, only this node is handled and its children are
	 * skipped. Any failure is rethrown unchecked.
	 */
	public static void exportNode(DefaultMutableTreeNode node, File destFolder, BackgroundTask task, boolean export, boolean noCopy, boolean nodeOnly) {
		try {
			File targetFile = null;
			// The root produces no file or folder of its own; only its descendants are written.
			if (!node.isRoot()) {
				String folderName;
				String fileName = null;
				Object userObj = node.getUserObject();
				if (userObj instanceof String) {
					folderName = ((String) userObj).trim();
					// "." and ".." would name the current or parent folder, so their dots become
					// underscores, e.g. ".." gives "__".
					if (folderName.equals(".") || folderName.equals("..")) {
						folderName = folderName.replace(".", "_");
					} else {
						try {
							// URL encoding escapes characters that cannot stand in a file name;
							// "+" is turned back into a space and "*", which the encoder leaves
							// alone, becomes "+". E.g. "A/B C" gives "A%2FB+C" and then "A%2FB C".
							folderName = URLEncoder.encode(folderName, "UTF-8");
							folderName = folderName.replace("+", " ");
							folderName = folderName.replace("*", "+");
						} catch (UnsupportedEncodingException e) {
						}
					}
					File targetFolder = new File(destFolder, folderName);
					// An existing folder is reused, so repeated exports merge into the same folder
					// tree.
					if (!targetFolder.exists() && !targetFolder.mkdirs())
						throw new IOException("Unable to create directory.");
					// Children of this folder node are then written inside the new folder.
					destFolder = targetFolder;
				} else {
					ImageFile imageFile = (ImageFile) userObj;
					// Exports are always written as JPEG, so a name not ending in .jpg gets it
					// added, e.g. "a.png" gives "a.png.jpg"; "a.JPG" is kept, and plain copies
					// keep their name.
					if (export &&
							!imageFile.fileName.toLowerCase().endsWith(".jpg"))
						fileName = imageFile.fileName + ".jpg";
					else
						fileName = imageFile.fileName;
					// Null means a file with the same bytes as the source is already there, so
					// this image is skipped without advancing the task.
					targetFile = uniqueFile(destFolder, fileName, imageFile);
					if (targetFile == null)
						return;
					// With a task the progress text goes to its message; without one it goes to
					// the status bar.
					if (task != null)
						task.setMessage(imageFile.folder + "/" + imageFile.fileName);
					else
						StatusBar.getInstance().show("Copying: " + imageFile.folder + "/" + imageFile.fileName, 0, false);
					if (export) {
						// The script hook is called before anything is written for this image.
						BelvaBex.scriptEngine.callFunction("onExport", imageFile.folder + File.separator + imageFile.fileName);
						// At the original size, with its tags and without an overlay, a JPEG
						// source is copied byte for byte instead of being re-encoded.
						if (BelvaBex.exportSize && BelvaBex.exportExif && !BelvaBex.applyPainter && imageFile.fileType.equals("JPEG")) {
							copyFile(new File(imageFile.folder, imageFile.fileName), targetFile);
						} else {
							File oldFile = new File(imageFile.folder, imageFile.fileName);
							// No target size is passed, so the image is reduced only when
							// belvabex.maximgsize set maxImageSize.
							BufferedImage image = loadImage(imageFile, null);
							// An image that cannot be decoded is copied unchanged under its own
							// name, made unique, instead of the .jpg name.
							if (image == null) {
								File uniqueFile = uniqueFile(destFolder, imageFile.fileName, imageFile);
								if (uniqueFile == null)
									return;
								copyFile(new File(imageFile.folder, imageFile.fileName), uniqueFile);
							} else {
								// Fits the image into exportWidth by exportHeight keeping its
								// aspect ratio. E.g. 4000x3000 into 1024x1024: ratio 1.333, width
								// 1024 gives height 768, which fits, so the result is 1024x768.
								if (!BelvaBex.exportSize) {
									int maxWidth = BelvaBex.exportWidth,
											maxHeight = BelvaBex.exportHeight;
									double ratio = (double) image.getWidth() / image.getHeight();
									int widthOut = maxWidth;
									int heightOut = (int) (widthOut / ratio);
									if (heightOut > maxHeight) {
										heightOut = maxHeight;
										widthOut = (int) (heightOut * ratio);
									}
									// Resampling runs only when neither output side exceeds the
									// source, so images are never enlarged.
									if (heightOut <= image.getHeight() && widthOut <= image.getWidth()) {
										// A very wide or very tall image can round a side down to
										// 0; it is raised to 1 pixel so ResampleOp gets a usable
										// size.
										if (heightOut <= 0)
											heightOut = 1;
										if (widthOut <= 0)
											widthOut = 1;
										ResampleOp resampleOp = new ResampleOp(widthOut, heightOut);
										image = resampleOp.filter(image, null);
									}
								}
								Painter painter;
								// The current painter of the main ImagePanel is drawn onto the
								// image before it is encoded.
								if (BelvaBex.applyPainter && ((painter = ImagePanel.getInstance().getPainter()) != null)) {
									Graphics graphics = image.getGraphics();
									((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
									((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
									((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
									PainterProps p = new PainterProps();
									p.configure(0, 0, image.getWidth(), image.getHeight(), false, false, false, false, imageFile.fileName, imageFile.folder, image.getWidth(), image.getHeight());
									// With an ExclusiveMode script engine, painting holds
									// ExecutionLock.lock, the same lock ScriptShortcutAction
									// takes, so painting and those shortcuts never run at once.
									if (BelvaBex.scriptEngine instanceof ExclusiveMode) {
										synchronized (ExecutionLock.lock) {
											painter.paint((Graphics2D) graphics, image, image, p);
										}
									} else {
										painter.paint((Graphics2D) graphics, image, image, p);
									}
									graphics.dispose();
								}
								// The first registered JPEG writer is used; with none the export
								// fails with an IOException that reaches the caller unchecked.
								Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("JPEG");
								if (!writers.hasNext())
									throw new IOException("No Writers Available");
								ImageWriter writer = writers.next();
								ImageOutputStream ios = ImageIO.createImageOutputStream(targetFile);
								writer.setOutput(ios);
								// Explicit quality of 0.9; the IIOImage carries no metadata, which
								// is why tags are copied separately afterwards.
								ImageWriteParam param = new JPEGImageWriteParam(null);
								param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
								param.setCompressionQuality(.90f);
								IIOImage newImage = new IIOImage(image, null, null);
								// The writer and stream are released even when encoding fails, so
								// the target is not left open.
								try {
									writer.write(null, newImage, param);
									ios.flush();
								} finally {
									writer.dispose();
									ios.close();
								}
								// The arguments take tags from the source file into the new file,
								// clear XMP, embedded image and orientation tags and set Software;
								// a second command follows -execute for the same target.
								if (BelvaBex.exportExif) {
									String[] command = BelvaBex.wrapCommand(new String[]{
											"-tagsFromFile", oldFile.getAbsolutePath(),
											"-XMP:All=", "-ThumbnailImage=", "-PreviewImage=", "-JpgFromRaw=",
											"-Orientation=",
											"-Software=BelvaBex",
											"-m", targetFile.getAbsolutePath(), "-execute", "-delete_original!",
											targetFile.getAbsolutePath()
									});
									Process process = Runtime.getRuntime().exec(command, null, null);
									ImageLoader.watchProcess(process);
								}
							}
						}
					} else {
						// A plain copy never decodes the image; its bytes are copied as they are.
						copyFile(new File(imageFile.folder, imageFile.fileName), targetFile);
					}
					// The task advances once per written image; folders and skipped images do not
					// count.
					if (task != null)
						task.advance();
				}
			}
			// Children are handled in order with the same flags; for a folder node destFolder is
			// now the folder made for it.
			if (!nodeOnly) {
				for (Enumeration e = node.children(); e.hasMoreElements(); ) {
					exportNode((DefaultMutableTreeNode) e.nextElement(), destFolder, task, export, noCopy, nodeOnly);
				}
			}
		} catch (Throwable e) {
			// Any Throwable, checked ones included, is rethrown as it is, although this method
			// declares none.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Generate a unique file name by adding/incrementing
	 * a numeric suffix as needed
	 *
	 * @param destFolder - folder the file is created in
	 * @param fileName - name of file to test
	 * @param imageFile - image file description
	 * @return unique file, or null if a file with the same content already exists
	 */
	private static File uniqueFile(File destFolder, String fileName, ImageFile imageFile) throws IOException {
		int newSuffix = 1;
		File testFile = new File(destFolder, fileName);
		// An occupied name is a clash only when its bytes differ from the source; the same content
		// means the file is already there.
		if (testFile.exists()) {
			if (sameContent(new File(imageFile.folder, imageFile.fileName), testFile))
				return null;
		} else
			return testFile;
		// Suffixes go before the last dot from _1 upward, e.g. "a.jpg" tries "a_1.jpg", "a_2.jpg"
		// and so on; a name without a dot becomes "a_1".
		int index;
		do {
			index = fileName.lastIndexOf(".");
			if (index == -1)
				testFile = new File(destFolder, fileName + "_" + newSuffix);
			else {
				String newName = fileName.substring(0, index) + "_" + newSuffix + fileName.substring(index);
				testFile = new File(destFolder, newName);
			}
			// A numbered candidate that holds the same bytes also ends the search with null.
			if (testFile.exists() && sameContent(new File(imageFile.folder, imageFile.fileName), testFile))
				return null;
			newSuffix++;
		}
		while (testFile.exists());
		return testFile;
	}

	/**
	 * Test if two files have the same content
	 *
	 * @param file1 - first file
	 * @param file2 - second file
	 * @return bool true = same, false == different
	 * @throws IOException
	 */
	private static boolean sameContent(File file1, File file2)
			throws IOException {
		// Different lengths decide the answer without reading either file.
		if (file1.length() != file2.length()) {
			return false;
		}
		BufferedInputStream is1 = null, is2 = null;
		try {
			int ch;
			is1 = new BufferedInputStream(new FileInputStream(file1));
			is2 = new BufferedInputStream(new FileInputStream(file2));
			// Compares byte by byte through buffered streams; the final read also confirms file2
			// has no bytes left over.
			while ((ch = is1.read()) != -1) {
				if (ch != is2.read())
					return false;
			}
			return is2.read() == -1;
		} finally {
			ImageLoader.closeQuietly(is1);
			ImageLoader.closeQuietly(is2);
		}
	}

	/**
	 * Copies srcFile's bytes into destFile, creating or truncating it, through
	 * FileChannel.transferFrom.
	 */
	public static void copyFile(File srcFile, File destFile) throws IOException {
		if (!destFile.exists())
			destFile.createNewFile();
		FileChannel source = null;
		FileChannel destination = null;
		FileInputStream is = null;
		FileOutputStream os = null;
		long count = 0;
		long size;
		try {
			is = new FileInputStream(srcFile);
			source = is.getChannel();
			os = new FileOutputStream(destFile);
			destination = os.getChannel();
			// A zero-length source skips the loop and leaves an empty destination.
			size = source.size();
			while (count < size) {
				// Each call writes the rest at the running count, where the source's position has
				// reached as well.
				count += destination.transferFrom(source, count, size - count);
			}
		} finally {
			if (source != null)
				source.close();
			else if (is != null)
				is.close();
			if (destination != null)
				destination.close();
			else if (os != null)
				os.close();
		}
	}

	/**
	 * Unpacks an .xz image into the temp folder under the data directory, named by cutting the
	 * name at the first ".xz" (e.g. "x.nef.xz" gives "x.nef"), then reads its metadata lines to
	 * set orientation, embedded-image flags and file type on imageFile. An already unpacked file
	 * is reused.
	 */
	public static File extractXz(ImageFile imageFile) {
		try {
			File extractedFile = new File(BelvaBex.dataDirectory + "temp", imageFile.fileName.substring(0, imageFile.fileName.indexOf(".xz")));
			if (!extractedFile.exists()) {
				try (InputStream in = new XZInputStream(new FileInputStream(new File(imageFile.folder, imageFile.fileName)));
						FileOutputStream out = new FileOutputStream(extractedFile)) {
					IOUtils.getInstance().copyStreams(in, out, 4096);
				}
			}
			List<String> data = ImageLoader.readExif(extractedFile);
			imageFile.orientation = findValue("Orientation", data);
			imageFile.hasJpgFromRaw = findValue("JpgFromRaw", data) != null;
			imageFile.hasPreview = findValue("PreviewImage", data) != null;
			imageFile.fileType = findValue("FileType", data);
			// "-" keeps orientation non-null for the indexOf check in readImage.
			if (imageFile.orientation == null)
				imageFile.orientation = "-";
			return extractedFile;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Returns what follows ": " on the first line starting with attrib, e.g. "Orientation : Rotate
	 * 90 CW" gives "Rotate 90 CW", or null when no line matches. Matching is by prefix, so the
	 * first line beginning with attrib wins.
	 */
	private static String findValue(String attrib, List<String> data) {
		for (String line : data) {
			if (line.startsWith(attrib))
				return line.substring(line.indexOf(":") + 2);
		}
		return null;
	}

	/**
	 * Decodes only every stepX-th column and stepY-th row, so the result is roughly compareSize
	 * instead of full resolution. Any read error returns null or a partial result, and the caller
	 * then falls back to other methods.
	 */
	private static BufferedImage readImage(ImageFile imageFile, File inFile, Dimension compareSize) throws IOException {
		BufferedImage image = null;
		FileInputStream is = null;
		ImageInputStream iis = null;
		ImageReader reader = null;
		try {
			// ImageIO picks readers by the file's content; with none, image stays null.
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis = ImageIO.createImageInputStream(is = new FileInputStream(inFile)));
			if (readers.hasNext()) {
				reader = readers.next();
				ImageReadParam param = reader.getDefaultReadParam();
				// Input is forward-only with metadata ignored, as only image 0 is read, once.
				reader.setInput(iis, true, true);
				int width = reader.getWidth(0);
				int height = reader.getHeight(0);
				// The reader's aspect ratio is width over height; the fit keeps it, e.g. 6000x4000
				// (1.5) into 1500x1500 gives 1500x1000.
				float ratio = reader.getAspectRatio(0);
				int reqWidth = compareSize.width;
				int reqHeight = compareSize.height;
				int thumbWidth = reqWidth;
				int thumbHeight = (int) ((double) reqWidth / ratio);
				if (thumbHeight > reqHeight) {
					thumbHeight = reqHeight;
					thumbWidth = (int) ((double) reqHeight * ratio);
				}
				if (thumbHeight <= 0)
					thumbHeight = 1;
				if (thumbWidth <= 0)
					thumbWidth = 1;
				// E.g. a 6000x4000 image fitted to 1500x1000 gives a step of 4 in both directions;
				// an image smaller than the target gives 1, its full size. Integer division, so the
				// result is at least the target size.
				int stepX = Math.max(1, width / thumbWidth);
				int stepY = Math.max(1, height / thumbHeight);
				param.setSourceSubsampling(stepX, stepY, 0, 0);
				image = reader.read(0, param);
				// An orientation such as "Rotate 90 CW" rotates by the number after the first
				// space, in degrees.
				if (imageFile.orientation.indexOf("Rotate") != -1)
					image = ImageLoader.rotateImage(image, Math.toRadians(Integer.parseInt(ImageLoader.split(imageFile.orientation, ' ')[1])));
			}
		} catch (Exception e) {
			return image;
		} finally {
			if (reader != null)
				reader.dispose();
			if (iis != null)
				iis.close();
			if (is != null)
				is.close();
		}
		return image;
	}

	/**
	 * Chooses a decoder by file type: types in BelvaBex.gfxMagicExtensions go to
	 * ImageLoader.loadScaled with a "WxH" size; otherwise a JpgFromRaw image, or a PreviewImage
	 * for non-JPEG files, is read by tag; ImageIO-readable types are subsampled when a size is
	 * known and fall back to readEmbeddedImage; other types try the ThumbnailImage tag, then
	 * Picture. Null means no route produced an image.
	 */
	public static BufferedImage loadImage(ImageFile imageFile, Dimension compareSize) throws IOException {
		Dimension size = compareSize;
		// maxImageSize, when set, replaces whatever size the caller passed, null included.
		if (maxImageSize != null)
			size = maxImageSize;
		BufferedImage image = null;
		String tagName = null;
		File inFile = null;
		if (imageFile.fileName.endsWith(".xz")) {
			// An .xz file is unpacked first and the rest reads the unpacked copy, which is deleted
			// when the JVM exits.
			inFile = extractXz(imageFile);
			inFile.deleteOnExit();
		}
		if (inFile == null)
			inFile = new File(imageFile.folder, imageFile.fileName);
		if (BelvaBex.gfxMagicExtensions.contains(imageFile.fileType)) {
			// E.g. a 1920 by 1080 size becomes "1920x1080"; null when no size is known.
			String dimension = (size != null ? size.width + "x" + size.height : null);
			image = ImageLoader.loadScaled(inFile.getAbsolutePath(), dimension);
		} else {
			if (imageFile.hasJpgFromRaw) {
				tagName = "JpgFromRaw";
			} else if (imageFile.hasPreview && !imageFile.fileType.equals("JPEG")) {
				tagName = "PreviewImage";
			}
			if (tagName != null)
				image = ImageLoader.readTaggedImage(inFile, imageFile.orientation, tagName);
			else {
				if (ImageLoader.contains(readerFormats, imageFile.fileType)) {
					if (size != null)
						image = readImage(imageFile, inFile, size);
					if (image == null)
						image = ImageLoader.readEmbeddedImage(inFile, imageFile.orientation);
				} else {
					if (imageFile.hasThumbnail)
						image = ImageLoader.readTaggedImage(inFile, imageFile.orientation, "ThumbnailImage");
					else if (imageFile.hasPicture)
						image = ImageLoader.readTaggedImage(inFile, imageFile.orientation, "Picture");
				}
			}
		}
		return image;
	}

	public static DefaultTreeModel getTreeModel() {
		return treeModel;
	}

	/**
	 * Empties the cache and installs a new model whose root holds newDir; getInstance runs first
	 * so treeInstance exists before setModel.
	 */
	public static void resetTree(String newDir) {
		getInstance().imageMap.clear();
		DefaultMutableTreeNode top = new DefaultMutableTreeNode(newDir);
		treeModel = new DefaultTreeModel(top);
		treeInstance.setModel(treeModel);
	}

	/**
	 * Breadth-first from the root comparing user objects with equals, so the shallowest match
	 * wins; null data or no match gives null.
	 */
	public static DefaultMutableTreeNode findNode(Object data) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot(), node;
		if (data != null) {
			node = null;
			for (Enumeration e = root.breadthFirstEnumeration(); e.hasMoreElements(); ) {
				node = (DefaultMutableTreeNode) e.nextElement();
				if (data.equals(node.getUserObject()))
					return node;
			}
		}
		return null;
	}

	/**
	 * Pre-order over the current model, root first.
	 */
	public static Enumeration allNodes() {
		DefaultMutableTreeNode top = (DefaultMutableTreeNode) treeModel.getRoot();
		return top.preorderEnumeration();
	}

	/**
	 * Scrolls to node and selects it; a changed selection fires valueChanged, which loads its
	 * preview or thumbnails.
	 */
	public static void scrollToNode(DefaultMutableTreeNode node) {
		if (node == null)
			return;
		TreePath path = new TreePath(node.getPath());
		getInstance().scrollPathToVisible(path);
		getInstance().setSelectionPath(path);
	}

	/**
	 * Reloads thumbnails for the selected node only while the thumbnail panel is showing; a leaf,
	 * whether an image or an empty folder, is left alone.
	 */
	public static void refreshIfThumbView() {
		if ("Thumb".equals(MainPane.getInstance().getCurrentPanelName())) {
			TreePath currentPath = treeInstance.getSelectionPath();
			// No selection, as after the tree was reset, leaves nothing to refresh.
			if (currentPath == null)
				return;
			DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) currentPath.getLastPathComponent();
			if (!currentNode.isLeaf()) {
				treeInstance.loadThumbnails(currentNode);
			}
		}
	}

	/**
	 * treeInstance is assigned before setSelectionRow because selecting row 0 fires valueChanged,
	 * which reads treeInstance; synchronized so concurrent first calls build a single tree.
	 */
	public static synchronized ImageTree getInstance() {
		if (treeInstance == null) {
			DefaultMutableTreeNode top = new DefaultMutableTreeNode("Empty");
			treeModel = new DefaultTreeModel(top);
			treeInstance = new ImageTree(treeModel);
			treeInstance.setSelectionRow(0);
		}
		return treeInstance;
	}

	/**
	 * A new accessibility context is made on every call.
	 */
	public AccessibleContext getAccessibleContext() {
		return new LameAccessibleTree(this);
	}

	/**
	 * An image node shows a preview and loads details. With image caching on, its neighbours are
	 * passed along as well, to be loaded ahead. A folder node loads its thumbnails.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) treeInstance.getLastSelectedPathComponent();
		// Stored even when null, so lastSelected follows a cleared selection too.
		lastSelected = node;
		if (node == null)
			return;
		if (node.getUserObject() instanceof ImageFile) {
			ImageFile imageFile = (ImageFile) node.getUserObject();
			// Siblings rather than tree-order neighbours: the first and last child of a folder
			// have a null neighbour on one side.
			DefaultMutableTreeNode nextNode = node.getNextSibling(),
					 prevNode = node.getPreviousSibling();
			MainPane.getInstance().refreshPreview();
			MainPane.clearDetails();
			if (!AppPrefs.getInstance().isCacheImages()) {
				new ImageExifLoadTask(new JFrame[]{BelvaBex.mainFrame}, imageFile).start();
			} else {
				// A sibling may be a folder (the folder tree puts sub-folders beside images): it gives no file.
				ImageFile nextFile = (nextNode != null && nextNode.getUserObject() instanceof ImageFile ? (ImageFile) nextNode.getUserObject() : null);
				ImageFile prevFile = (prevNode != null && prevNode.getUserObject() instanceof ImageFile ? (ImageFile) prevNode.getUserObject() : null);
				new ImageLoadTask(this, new JFrame[]{BelvaBex.mainFrame}, imageFile, nextFile, prevFile).start();
			}
		} else {
			loadThumbnails(node);
		}
	}

	/**
	 * Empties the image cache, asks MainPane.showThumbOrImage for the current file, then hands
	 * every direct child of node, folders included, to ThumbnailPanel in child order.
	 */
	final void loadThumbnails(DefaultMutableTreeNode node) {
		imageMap.clear();
		ImageFile currentFile = MainPane.getInstance().showThumbOrImage(true, node, null);
		int n = node.getChildCount();
		ArrayList<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
		for (int i = 0; i < n; i++)
			nodes.add((DefaultMutableTreeNode) node.getChildAt(i));
		ThumbnailPanel.getInstance().load(nodes, node, currentFile);
	}

	/**
	 * Adds a SelectedItem for each ImageFile node in the subtree, in pre-order; the root and
	 * folder nodes add nothing. task is advanced once per image, so it must not be null when the
	 * subtree holds images.
	 */
	public static void collectItems(DefaultMutableTreeNode node, BackgroundTask task, List<SelectedItem> selectedItems) throws UserCancelException {
		if (!node.isRoot()) {
			Object userObj = node.getUserObject();
			if (!(userObj instanceof String)) {
				ImageFile imageFile = (ImageFile) userObj;
				selectedItems.add(new SelectedItem(imageFile.folder, imageFile.fileName));
				task.advance();
			}
		}
		for (Enumeration e = node.children();
				 e.hasMoreElements(); ) {
			collectItems((DefaultMutableTreeNode) e.nextElement(), task, selectedItems);
		}
	}

	/**
	 * Mode 1 adds, 2 removes and any other value replaces; the text entered goes to a KeywordTask
	 * over node's subtree, and cancelling the input (null) does nothing.
	 */
	public static void updateKeywords(DefaultMutableTreeNode node, int mode, List<ImageButton> buttons) {
		String title;
		if (mode == 1)
			title = "Add New";
		else if (mode == 2)
			title = "Remove Existing";
		else
			title = "Replace All";
		String keywords = JOptionPane.showInputDialog(BelvaBex.mainFrame, "This operation will update the EXIF data for all images " +
				"in this folder and any sub-folders.\n\n" + title + " Comma-Separated Keyword(s):",
				title + " Keywords",
				JOptionPane.QUESTION_MESSAGE);
		if (keywords != null) {
			// only "Replace All" accepts an empty keyword list
			if (keywords.trim().length() == 0 && mode != 0)
				return;
			KeywordTask task = new KeywordTask(new JFrame[]{BelvaBex.mainFrame}, buttons, node, keywords, mode);
			task.start();
		}
	}

	/**
	 * Asks for a playlist file to create and makes sure its name ends in .m3u, e.g. "list" gives
	 * "list.m3u". Returns null on cancel, or in the native dialog when an existing file with the
	 * added extension is not to be replaced.
	 */
	public final File chooseM3uFile() {
		File meta = null;
		File files[];
		if (AppPrefs.getInstance().isNativeChooser() && BelvaBex.useNativeDialogs()) {
			FileDialog dialog = new FileDialog(BelvaBex.mainFrame, "Playlist File");
			dialog.setMultipleMode(false);
			dialog.setMode(FileDialog.SAVE);
			dialog.setFilenameFilter(new M3uFilenameFilter());
			dialog.setVisible(true);
			files = dialog.getFiles();
			if (files.length == 0)
				return null;
			meta = files[0];
			// The name with .m3u added is a different file from the one picked, so its existence
			// is checked here.
			if (!meta.getName().toLowerCase().endsWith(".m3u")) {
				meta = new File(meta.getParent(), meta.getName() + ".m3u");
				if (meta.exists()) {
					String msg = MessageFormat.format("The file \"{0}\" already exists!\n" +
							"Do you want to replace it?", meta.getName());
					if (JOptionPane.showConfirmDialog(BelvaBex.mainFrame, msg, "Playlist File",
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
						return null;
				}
			}
			return meta;
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// PlaylistFileChooser checks the .m3u name and overwriting on approve, but getSelectedFile
		// still holds the typed name, so the extension is added again below.
		JFileChooser chooser = new PlaylistFileChooser();
		chooser.setFileFilter(new M3uFileFilter());
		chooser.setMultiSelectionEnabled(false);
		chooser.setApproveButtonText("Create");
		chooser.setDialogTitle("Playlist File");
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int returnVal = chooser.showSaveDialog(BelvaBex.mainFrame);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		if (returnVal == JFileChooser.CANCEL_OPTION)
			return null;
		meta = chooser.getSelectedFile();
		if (meta != null) {
			if (!meta.getName().toLowerCase().endsWith(".m3u"))
				meta = new File(meta.getParent(), meta.getName() + ".m3u");
		}
		return meta;
	}

	/**
	 * With nodeOnly set to true only this node is written, and children are walked only when it is
	 * false. Folder names become "# " comment lines.
	 */
	public static void writePlaylistEntries(DefaultMutableTreeNode node, File playlistFile, BackgroundTask task, boolean nodeOnly, StringBuilder data, int pathType)
			throws IOException, UserCancelException {
		// Lines are only appended to data; playlistFile is read just for its folder, where
		// relative paths start.
		if (!node.isRoot()) {
			Object userObj = node.getUserObject();
			if (userObj instanceof String) {
				data.append("# ").append((String) userObj).append("\n");
			} else {
				ImageFile imageFile = (ImageFile) userObj;
				File file = new File(imageFile.folder, imageFile.fileName);
				// 0 = absolute paths, otherwise paths relative to the playlist folder
				if (pathType == 0)
					data.append(file.getAbsolutePath()).append("\n");
				else
					data.append(ImageLoader.relativePath(playlistFile.getParentFile(), file)).append("\n");
				// Only image lines advance the task; folder comment lines do not.
				task.advance();
			}
		}
		if (!nodeOnly) {
			for (Enumeration e = node.children();
					 e.hasMoreElements(); ) {
				writePlaylistEntries((DefaultMutableTreeNode) e.nextElement(), playlistFile, task, nodeOnly, data, pathType);
			}
		}
	}

	/**
	 * Charts each direct sub-folder by its number of children, images and sub-folders alike, in
	 * child order; image children of node are left out. node's user object must be a String, used
	 * as the title.
	 */
	public static void showFolderBarChart(DefaultMutableTreeNode node) {
		int n = node.getChildCount();
		List<SortableEntry> array = new ArrayList<SortableEntry>();
		DefaultMutableTreeNode child;
		Object userObj;
		for (int i = 0; i < n; i++) {
			child = (DefaultMutableTreeNode) node.getChildAt(i);
			userObj = child.getUserObject();
			if (userObj instanceof String)
				array.add(new SortableEntry((String) userObj, child.getChildCount()));
		}
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// Every bar uses the empty row key, with the folder names as column keys.
		for (SortableEntry sortableEntry : array) {
			dataset.setValue(sortableEntry.sortKey, "", sortableEntry.label);
		}
		MainPane.getInstance().showBarChart(dataset, (String) node.getUserObject());
	}

	/**
	 * Gives each direct sub-folder its share, in percent, of the summed child counts of all
	 * sub-folders, e.g. counts 3 and 1 give 75 and 25.
	 */
	public static void showPieChart(DefaultMutableTreeNode node) {
		int n = node.getChildCount(), totalCount = 0;
		int values[] = new int[n];
		String keys[] = new String[n];
		DefaultMutableTreeNode child;
		Object userObj;
		for (int i = 0; i < n; i++) {
			child = (DefaultMutableTreeNode) node.getChildAt(i);
			userObj = child.getUserObject();
			if (userObj instanceof String) {
				// Entries that are not folders are left out.
				keys[i] = (String) userObj;
				values[i] = child.getChildCount();
				totalCount += values[i];
			}
		}
		DefaultPieDataset dataset = new DefaultPieDataset();
		for (int i = 0; i < n; i++) {
			// keys[i] stays null for children that are not folders, so only folders get a slice.
			if (keys[i] != null)
				dataset.setValue(keys[i], ((double) values[i] / totalCount) * 100d);
		}
		MainPane.getInstance().showPieChart(dataset, (String) node.getUserObject());
	}

	/**
	 * Opens an undecorated full-screen frame on the chosen screen, or the main frame's, optionally
	 * switches the display mode, binds script shortcuts and key and mouse listeners, then starts a
	 * SlideShowTask with the frame, device and both display modes.
	 */
	public final void startSlideShow(DefaultMutableTreeNode node, ImageFile imageFile, List<ImageButton> buttons, boolean desktop) {
		GraphicsDevice device = (BelvaBex.getScreen() != null ? BelvaBex.getScreen() :
				BelvaBex.mainFrame.getGraphicsConfiguration().getDevice());
		DisplayMode originalDisplayMode = null;
		originalDisplayMode = device.getDisplayMode();
		DisplayMode newDisplayMode = BelvaBex.getMode();
		JFrame frame = new JFrame(device.getDefaultConfiguration());
		ImageIcon icon = ImageLoader.loadIcon(this, "logo.png", "");
		frame.setIconImage(icon.getImage());
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.setUndecorated(true);
		frame.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		frame.setBackground(Color.black);
		frame.setLayout(new BorderLayout());
		slideShowPanel = new ImagePanel(true, desktop);
		slideShowPanel.setPainter(ImagePanel.getInstance().getPainter());
		frame.add(slideShowPanel, BorderLayout.CENTER);
		frame.setResizable(false);
		frame.validate();
		// A display mode change generally needs a full-screen window in place, so that is set
		// first.
		device.setFullScreenWindow(frame);
		if (newDisplayMode != null) {
			try {
				device.setDisplayMode(newDisplayMode);
				BelvaBex.setMainFrameVisible(false);
			} catch (Exception ex) {
				ex.printStackTrace();
				frame.dispose();
				device.setFullScreenWindow(null);
				JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Unable to open new screen. Select another mode.",
						"Screen Error", JOptionPane.ERROR_MESSAGE);
				BelvaBex.setMainFrameVisible(true);
				return;
			}
		}
		// When BelvaBex.needsRefresh() is true, hiding and showing the frame again makes it
		// display anew.
		if (BelvaBex.needsRefresh()) {
			frame.setVisible(false);
			frame.setVisible(true);
		}
		// Outside desktop mode the transparent cursor hides the pointer.
		if (!desktop)
			frame.setCursor(blankCursor);
		// Each shortcut entry is {Runnable, key code, modifiers}; the action name is keyed by the
		// key stroke, so only entries with the same key code and modifiers share one action.
		for (int i = 0; i < JSInterface.fullScreenShortcuts.size(); i++) {
			final Object keyTask[] = JSInterface.fullScreenShortcuts.get(i);
			final Runnable runnableTask = (Runnable) keyTask[0];
			final Integer keyCode = (Integer) keyTask[1];
			Integer keyModifier = (Integer) keyTask[2];
			KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, keyModifier);
			slideShowPanel.getActionMap().put("PG_" + keyStroke, new ScriptShortcutAction(runnableTask));
			// WHEN_IN_FOCUSED_WINDOW lets a shortcut fire whichever component in the frame has
			// focus.
			slideShowPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "PG_" + keyStroke);
		}
		BackgroundTask task = new SlideShowTask(this, new JFrame[]{BelvaBex.mainFrame}, buttons, node, imageFile,
				frame, newDisplayMode, device, originalDisplayMode);
		// Key events are taken on the frame and mouse events on the panel; both listeners get the
		// task.
		frame.addKeyListener(new SlideShowKeyListener(this, desktop, task));
		slideShowPanel.addMouseListener(new SlideShowMouseListener(this, desktop, task));
		task.start();
	}

	/**
	 * Has an effect only after a slide show has created its panel.
	 */
	public final void setPainter(Painter painter) {
		if (slideShowPanel != null)
			slideShowPanel.setPainter(painter);
	}

	/**
	 * Appends every ImageFile under parent in pre-order, skipping the root and folder nodes.
	 */
	static void collectFiles(ArrayList<ImageFile> list, DefaultMutableTreeNode parent) {
		if (!parent.isRoot()) {
			Object userObj = parent.getUserObject();
			if (!(userObj instanceof String))
				list.add((ImageFile) parent.getUserObject());
		}
		for (Enumeration e = parent.children(); e.hasMoreElements(); ) {
			collectFiles(list, (DefaultMutableTreeNode) e.nextElement());
		}
	}

	/**
	 * Returns the static model, which resetTree also installs with setModel, so both refer to the
	 * same object.
	 */
	public TreeModel getModel() {
		return treeModel;
	}

	/**
	 * Shows files from startFile, or the first, sleeping slideShowDelay seconds per image and
	 * advancing the task each step. Both directions cycle between startFile and the last file:
	 * with 5 files and startFile third, forward gives 3,4,5,3 and backward 3,5,4,3. A startFile
	 * not in files gives index -1, so nothing is shown before the final sleep.
	 */
	static void runSlideShow(ImageTree tree, ArrayList<ImageFile> files, BackgroundTask task, ImagePanel panel, ImageFile startFile)
			throws IOException, UserCancelException {
		int size = files.size();
		int index = 0;
		if (startFile != null)
			index = files.indexOf(startFile);
		if (size > 0) {
			BufferedImage image = null;
			while (index >= 0 && index < size) {
				ImageFile imageFile = files.get(index);
				// A single file is loaded and shown once and the loop ends; with more files each
				// step loads its image again.
				if (size > 1 || size == 1 && image == null) {
					image = loadImage(imageFile, null);
					panel.showImage(image, true, true, imageFile);
					if (size == 1)
						break;
				}
				try {
					// The delay is in seconds, e.g. 5 gives 5000 ms; an interrupt during this
					// pause is swallowed and the show moves on.
					Thread.sleep(BelvaBex.slideShowDelay * 1000);
				} catch (InterruptedException e) {
				}
				task.advance();
				if (tree.forward) {
					if (++index == size) {
						if (startFile != null) {
							index = files.indexOf(startFile);
							continue;
						}
						index = 0;
					}
					continue;
				}
				index--;
				if (index < (startFile != null ? files.indexOf(startFile) : 0))
					index = size - 1;
			}
			// keep the last image on screen until this thread is interrupted
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Rethrows any exception without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the Throwable is thrown unchanged; the RuntimeException
		// return type lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
