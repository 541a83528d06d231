/*
 * Checks what the user sees on picking an image. Selecting a tree leaf loads the picture, turned
 * by its Orientation tag, into ImagePanel and its tags into ExifPane. It also covers caching that
 * preloads the neighbouring image, opening an xz-compressed copy, a file no reader decodes,
 * extracting an embedded thumbnail, a scaled load of a TIFF, and the tag parsing helpers. Test
 * images are split red left and blue right, so any turn shows up as a colour at a known pixel.
 * buildTree polls until the tree holds the expected leaves. select waits until the metadata pane
 * names the file, since loading runs apart from the selection call.
 */
package belvabex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/**
 * Viewing an image: a tree selection shows the image turned by its Orientation and its tags.
 */
class ImageViewTest {

	@TempDir
	File tmp;

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.startProgram();
	}

	@AfterEach
	void tearDown() {
		// Caching is a shared preference, so it is switched off again for the tests that follow.
		AppPrefs.getInstance().setCacheImages(false);
	}

	/** A 40x20 JPEG, red on the left half and blue on the right. */
	private static File halves(File dir, String name) throws Exception {
		// A 40x20 picture becomes 20x40 after a quarter turn, so the turn shows in the width and
		// height as well as in the colours.
		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 20, 20);
		g.setColor(Color.BLUE);
		g.fillRect(20, 0, 20, 20);
		g.dispose();
		File f = new File(dir, name);
		ImageIO.write(img, "jpg", f);
		return f;
	}

	private static boolean reddish(int rgb) {
		// Red is bits 16 to 23 and blue bits 0 to 7; the loose bounds tolerate JPEG colour shifts.
		// Pure red 0xff0000 gives red 255 > 180 and blue 0 < 80, so true; pure blue 0x0000ff gives
		// red 0, so false.
		return ((rgb >> 16) & 0xff) > 180 && (rgb & 0xff) < 80;
	}

	/** Builds the folder tree over dir and waits until it holds count images, sorted by name. */
	private static List<DefaultMutableTreeNode> buildTree(File dir, int count) throws Exception {
		BelvaBex.extensions = "jpg";
		TestSupport.onEdt(() -> {
			// Setting the source folders on the event thread starts the tree build that the loop
			// waits for.
			BelvaBex.setSourceDirs(new ArrayList<File>(Collections.singletonList(dir)));
			return null;
		});
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			List<DefaultMutableTreeNode> leaves = TestSupport.onEdt(() -> {
				List<DefaultMutableTreeNode> list = new ArrayList<DefaultMutableTreeNode>();
				for (Enumeration<?> e = ImageTree.allNodes(); e.hasMoreElements(); ) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
					// Only images whose folder is exactly dir count, so pictures in sub folders
					// are not included in count.
					if (node.getUserObject() instanceof ImageFile && ((ImageFile) node.getUserObject()).folder.equals(dir.getPath()))
						list.add(node);
				}
				// Sorting by the node text lets callers index the leaves in file-name order.
				list.sort((a, b) -> a.toString().compareTo(b.toString()));
				return list;
			});
			// Both the count and the ended task are required, so a late update cannot change the
			// tree after this returns.
			if (leaves.size() == count && !BelvaBex.currentTask.isAlive())
				return leaves;
			assertTrue(System.currentTimeMillis() < end, "tree build did not finish");
			Thread.sleep(50);
		}
	}

	/** Selects the node and waits until the metadata pane shows the file name. */
	private static void select(DefaultMutableTreeNode node, String name) throws Exception {
		TestSupport.onEdt(() -> {
			// Scrolling to the node selects it, which starts loading that image and its tags.
			ImageTree.scrollToNode(node);
			return null;
		});
		long end = System.currentTimeMillis() + 30000;
		// The FileName tag is read on the event thread each time; the loop ends once it names the
		// requested file.
		while (!name.equals(TestSupport.onEdt(() -> ExifPane.getInstance().getTagValue("FileName")))) {
			assertTrue(System.currentTimeMillis() < end, "the metadata pane never showed " + name);
			Thread.sleep(50);
		}
	}

	@Test
	void selectingAnImageShowsItTurnedAndItsTags() throws Exception {
		halves(tmp, "a.jpg");
		TestSupport.exiftool("-Model=PlainCam", new File(tmp, "a.jpg").getPath());
		halves(tmp, "b.jpg");
		// The numeric Orientation value 6 means, in EXIF, that the picture must be turned 90
		// degrees clockwise for display.
		TestSupport.exiftool("-Model=TestCam", "-Orientation#=6", new File(tmp, "b.jpg").getPath());
		List<DefaultMutableTreeNode> leaves = buildTree(tmp, 2);

		select(leaves.get(1), "b.jpg");
		BufferedImage shown = ImagePanel.getInstance().getImage();
		// The 40x20 picture is shown as 20 wide and 40 high.
		assertEquals(20, shown.getWidth());
		assertEquals(40, shown.getHeight());
		// turned clockwise, the red left half is now on top
		assertTrue(reddish(shown.getRGB(10, 5)));
		// The point (10, 35) lies in the lower half, where the former right, blue half now sits.
		assertFalse(reddish(shown.getRGB(10, 35)));
		assertEquals("TestCam", ExifPane.getInstance().getTagValue("Model"));
		// A shown image switches the main pane to its "Image" card.
		assertEquals("Image", MainPane.getInstance().getCurrentPanelName());
	}

	@Test
	void withImageCachingTheNeighbourIsPreloaded() throws Exception {
		halves(tmp, "c.jpg");
		halves(tmp, "d.jpg");
		TestSupport.exiftool("-Model=NextCam", new File(tmp, "d.jpg").getPath());
		List<DefaultMutableTreeNode> leaves = buildTree(tmp, 2);
		// Caching is switched on only after the build, before the first selection.
		AppPrefs.getInstance().setCacheImages(true);

		select(leaves.get(0), "c.jpg");
		assertEquals(40, ImagePanel.getInstance().getImage().getWidth());
		ImageFile next = (ImageFile) leaves.get(1).getUserObject();
		// Before d.jpg is selected, its entry in the tree's image map already holds a loaded
		// image.
		assertNotNull(ImageTree.getInstance().imageMap.get(next).get());
		select(leaves.get(1), "d.jpg");
		assertEquals("NextCam", ExifPane.getInstance().getTagValue("Model"));
		assertNotNull(ImagePanel.getInstance().getImage());
	}

	@Test
	void withImageCachingAFolderBesideTheImageIsNoNeighbour() throws Exception {
		halves(tmp, "a1.jpg");
		TestSupport.jpeg(new File(tmp, "sub"), "b1.jpg", 40, 20, Color.BLUE);
		// The count is 1 because b1.jpg lies in sub, not directly in tmp.
		List<DefaultMutableTreeNode> leaves = buildTree(tmp, 1);
		AppPrefs.getInstance().setCacheImages(true);

		// the folder node sub is the previous sibling of a1.jpg
		select(leaves.get(0), "a1.jpg");
		// With the neighbour being a folder node, the selected image is still expected to load and
		// show.
		assertNotNull(ImagePanel.getInstance().getImage());
	}

	@Test
	void anXzCopyOfAJpegOpens() throws Exception {
		File jpg = halves(tmp, "e.jpg");
		TestSupport.exiftool("-Model=XzCam", jpg.getPath());
		File xz = new File(tmp, "e.jpg.xz");
		// The JPEG is compressed with default LZMA2 options, and the original is deleted so only
		// the xz file exists.
		try (FileInputStream in = new FileInputStream(jpg);
				XZOutputStream out = new XZOutputStream(new FileOutputStream(xz), new LZMA2Options())) {
			in.transferTo(out);
		}
		jpg.delete();
		// The leaf is inserted into the tree model by hand on the event thread instead of through
		// a build.
		DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(
				new ImageFile("e.jpg.xz", tmp.getPath(), "-", "XZ", "-", "-", "-", new ArrayList<String>(), "-"));
		TestSupport.onEdt(() -> {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) ImageTree.getTreeModel().getRoot();
			ImageTree.getTreeModel().insertNodeInto(leaf, root, root.getChildCount());
			return null;
		});

		// the tags are read from the extracted e.jpg
		select(leaf, "e.jpg");
		// The Model tag written before compression must come through, and the image keeps its
		// width of 40.
		assertEquals("XzCam", ExifPane.getInstance().getTagValue("Model"));
		assertEquals(40, ImagePanel.getInstance().getImage().getWidth());
	}

	@Test
	void aFileNoReaderDecodesLeavesThePanelEmptyAndShowsItsTags() throws Exception {
		halves(tmp, "f.jpg");
		// a JPEG start marker followed by a table ImageIO rejects
		Files.write(new File(tmp, "g.jpg").toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xdb, 0, 4, 'x', 'y', 'z' });
		List<DefaultMutableTreeNode> leaves = buildTree(tmp, 2);
		select(leaves.get(0), "f.jpg");
		assertNotNull(ImagePanel.getInstance().getImage());

		select(leaves.get(1), "g.jpg");
		// When no reader decodes the file, the panel holds no image, yet its tags are still read,
		// with FileType JPEG.
		assertNull(ImagePanel.getInstance().getImage());
		assertEquals("JPEG", ExifPane.getInstance().getTagValue("FileType"));
	}

	@Test
	void anEmbeddedImageIsExtractedAndTurned() throws Exception {
		File thumb = halves(tmp, "thumb.jpg");
		File photo = halves(tmp, "h.jpg");
		// The "<=" form makes the tool read the tag's value from the named file, here the 40x20
		// halves picture.
		TestSupport.exiftool("-ThumbnailImage<=" + thumb.getPath(), photo.getPath());
		// The orientation text "Rotate 90 CW" turns the 40x20 thumbnail to 20 wide with red on
		// top; an absent PreviewImage gives null.
		BufferedImage image = ImageLoader.readTaggedImage(photo, "Rotate 90 CW", "ThumbnailImage");
		assertEquals(20, image.getWidth());
		assertTrue(reddish(image.getRGB(10, 5)));
		assertNull(ImageLoader.readTaggedImage(photo, "-", "PreviewImage"));
	}

	@Test
	void graphicsMagickDecodesUprightAndFitted() throws Exception {
		File tif = new File(tmp, "i.tif");
		// assertTrue guards the TIFF write, since ImageIO.write returns false when no writer
		// accepts the format.
		assertTrue(ImageIO.write(ImageIO.read(halves(tmp, "i.jpg")), "tiff", tif));
		TestSupport.exiftool("-Orientation#=6", tif.getPath());
		// The turned 20x40 picture is fitted into the "10x10" bound keeping its proportions: 10 /
		// 40 = 0.25, giving 5x10. A missing file is expected to throw IOException.
		BufferedImage image = ImageLoader.loadScaled(tif.getPath(), "10x10");
		assertEquals(5, image.getWidth());
		assertEquals(10, image.getHeight());
		assertThrows(IOException.class, () -> ImageLoader.loadScaled(new File(tmp, "none.tif").getPath(), null));
	}

	@Test
	void readingTheTagsOfAMissingFileFails() {
		// Reading tags of a file that does not exist must throw IOException.
		assertThrows(IOException.class, () -> ImageLoader.readExif(new File(tmp, "missing.jpg")));
	}

	@Test
	void chosenFieldsComeFirst() {
		// The line without a tag is dropped; the chosen fields that exist come first in the order
		// asked for, with the absent Lens skipped, then the rest follow.
		List<String> lines = Arrays.asList("FileName: a.jpg", "not a tag line", "Model: X", "ISO: 100");
		assertEquals(Arrays.asList("ISO: 100", "Model: X", "FileName: a.jpg"),
				ExifPane.parseExif(lines, Arrays.asList("ISO", "Lens", "Model")));
	}

	@Test
	void filterResultsBecomeBooleans() {
		// Boolean.TRUE and the string " true" with a leading space read true; a zero number and
		// null read false.
		assertTrue(ExifPane.toBoolean(Boolean.TRUE));
		assertFalse(ExifPane.toBoolean(0.0));
		assertTrue(ExifPane.toBoolean(" true"));
		assertFalse(ExifPane.toBoolean(null));
	}
}
