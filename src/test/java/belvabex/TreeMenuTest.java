/*
 * Tests the folder and image popup menus and the tasks behind them, using a small tree built for
 * each test. setUp writes a red 400×200 a1.jpg and a blue 64×48 b1.jpg under a temporary src
 * folder and mirrors them as root / A / (a1, B / b1). Most tests build a RootPopup for folder A,
 * wrap it in a menu action and call the task's doInBackground on the test thread, then check
 * files, exiftool tags or playlist lines. Others drive Swing parts: the playlist chooser's
 * overwrite question, the slide-show keys, the charts in MainPane and which items the menus list.
 * BelvaBex statics and preferences that a test changes are restored in finally blocks.
 */
package belvabex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jfree.chart.ChartPanel;
import org.jfree.data.category.CategoryDataset;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.PieDataset;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import swingtask.UserCancelException;

/**
 * The folder and image context menus: copy, export, playlist, keywords, slide show, charts.
 */
class TreeMenuTest {

	/**
	 * JUnit makes a new temporary directory for each test.
	 */
	@TempDir
	File tmp;
	File src, a1, b1;
	DefaultMutableTreeNode root, folderA;
	ImageTree tree;

	/** src/A/a1.jpg and src/A/B/b1.jpg as tree root / A / (a1, B / b1). */
	@BeforeEach
	void setUp() throws Exception {
		TestSupport.startProgram();
		tree = TestSupport.onEdt(ImageTree::getInstance);
		src = new File(tmp, "src");
		a1 = TestSupport.jpeg(new File(src, "A"), "a1.jpg", 400, 200, Color.RED);
		b1 = TestSupport.jpeg(new File(src, "A/B"), "b1.jpg", 64, 48, Color.BLUE);
		// The root node holds src's full path, while each folder node holds only its name.
		root = new DefaultMutableTreeNode(src.getPath());
		folderA = new DefaultMutableTreeNode("A");
		DefaultMutableTreeNode folderB = new DefaultMutableTreeNode("B");
		root.add(folderA);
		folderA.add(leaf(a1));
		folderA.add(folderB);
		folderB.add(leaf(b1));
	}

	private static DefaultMutableTreeNode leaf(File f) {
		// Only the file name and parent directory come from the file; the other fields are fixed
		// strings.
		return new DefaultMutableTreeNode(new ImageFile(f.getName(), f.getParent(), "-", "JPEG", "-", "-", "-",
				new ArrayList<String>(), "-"));
	}

	private RootPopup popup(DefaultMutableTreeNode node) throws Exception {
		return TestSupport.onEdt(() -> new RootPopup(tree, node));
	}

	private void copy(File dest) throws Exception {
		// Runs the copy synchronously on the test thread with no frames, copying folder A's
		// subtree into dest.
		new TreeCopyTask(new CopyTreeAction(popup(folderA), "Copy Tree..."), new JFrame[0], dest).doInBackground();
	}

	private static String exif(String tag, File f) throws Exception {
		// -s3 makes exiftool print only the tag's value, so the trimmed output is compared
		// directly.
		Process p = new ProcessBuilder("exiftool", "-s3", "-" + tag, f.getPath()).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	@Test
	void copyReproducesFoldersAndFiles() throws Exception {
		File dest = new File(tmp, "dest");
		copy(dest);
		assertArrayEquals(Files.readAllBytes(a1.toPath()), Files.readAllBytes(new File(dest, "A/a1.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(b1.toPath()), Files.readAllBytes(new File(dest, "A/B/b1.jpg").toPath()));
		// A must hold exactly a1.jpg and the B folder.
		assertEquals(2, new File(dest, "A").list().length);
	}

	@Test
	void copySkipsSameContentAndRenamesDifferent() throws Exception {
		File dest = new File(tmp, "dest");
		// Before the copy, dest holds an identical a1.jpg and a b1.jpg with different content.
		Files.createDirectories(new File(dest, "A/B").toPath());
		Files.copy(a1.toPath(), new File(dest, "A/a1.jpg").toPath());
		Files.writeString(new File(dest, "A/B/b1.jpg").toPath(), "other");
		copy(dest);
		// An identical file is skipped, while a clashing file is kept and the copy is written as
		// b1_1.jpg.
		assertFalse(new File(dest, "A/a1_1.jpg").exists());
		assertEquals("other", Files.readString(new File(dest, "A/B/b1.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(b1.toPath()), Files.readAllBytes(new File(dest, "A/B/b1_1.jpg").toPath()));
	}

	@Test
	void exportFitsSizeCopiesTagsAndKeepsOriginalSizeWhenSet() throws Exception {
		TestSupport.exiftool("-Model=TestCam", a1.getPath());
		// Saved so the finally block can restore them.
		int width = BelvaBex.exportWidth, height = BelvaBex.exportHeight;
		// Fit box 100×100: a1's 400×200 scales by 1/4 to 100×50.
		BelvaBex.exportWidth = BelvaBex.exportHeight = 100;
		BelvaBex.exportExif = true;
		try {
			for (boolean original : new boolean[] { false, true }) {
				// exportSize true keeps the original 400×200.
				BelvaBex.exportSize = original;
				File dest = new File(tmp, "export" + original);
				dest.mkdir();
				new ExportTask(new ExportTreeAction(popup(folderA), "Export..."), new JFrame[0], dest).doInBackground();
				File out = new File(dest, "A/a1.jpg");
				BufferedImage image = ImageIO.read(out);
				assertEquals(original ? 400 : 100, image.getWidth());
				assertEquals(original ? 200 : 50, image.getHeight());
				assertEquals("TestCam", exif("Model", out));
				assertTrue(new File(dest, "A/B/b1.jpg").exists());
			}
		} finally {
			BelvaBex.exportWidth = width;
			BelvaBex.exportHeight = height;
			BelvaBex.exportSize = false;
		}
	}

	@Test
	void playlistWritesAbsoluteAndRelativePaths() throws Exception {
		// The same action is used for both runs.
		FolderPlaylistAction action = new FolderPlaylistAction(popup(folderA), "Create Playlist...");
		File list = new File(tmp, "list.m3u");
		// The last argument is 0 for absolute paths and 1 for relative paths; each folder starts
		// with a "# name" line.
		new M3uExportTask(action, new JFrame[0], list, 0).doInBackground();
		assertEquals(Arrays.asList("# A", a1.getAbsolutePath(), "# B", b1.getAbsolutePath()), Files.readAllLines(list.toPath()));
		new M3uExportTask(action, new JFrame[0], list, 1).doInBackground();
		String sep = File.separator;
		// Relative to list.m3u's folder tmp, so every path starts with src.
		assertEquals(Arrays.asList("# A", "src" + sep + "A" + sep + "a1.jpg", "# B", "src" + sep + "A" + sep + "B" + sep + "b1.jpg"),
				Files.readAllLines(list.toPath()));
	}

	@Test
	void closingTheOverwriteQuestionKeepsThePlaylistChooserOpen() throws Exception {
		// A file named list.m3u already exists; selecting "list" is expected to lead to it and
		// raise the overwrite question.
		Files.write(new File(tmp, "list.m3u").toPath(), Arrays.asList("# kept"));
		JFileChooser chooser = TestSupport.onEdt(() -> new PlaylistFileChooser());
		List<String> approved = new ArrayList<String>();
		// Records every approve event; the list must stay empty.
		chooser.addActionListener(e -> approved.add(e.getActionCommand()));
		chooser.setSelectedFile(new File(tmp, "list"));
		CountDownLatch returned = new CountDownLatch(1);
		// The latch counts down only after approveSelection returns, which happens once the
		// question is closed.
		EventQueue.invokeLater(() -> { chooser.approveSelection(); returned.countDown(); });
		JDialog question = null;
		for (int i = 0; i < 200 && question == null; i++) {
			Thread.sleep(50);
			question = TestSupport.onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()).contains("list.m3u"))
						return (JDialog) w;
				return null;
			});
		}
		JDialog asked = question;
		// Closing the question window, rather than choosing an answer, must not approve the
		// selection.
		EventQueue.invokeLater(() -> asked.dispatchEvent(new WindowEvent(asked, WindowEvent.WINDOW_CLOSING)));
		assertTrue(returned.await(10, TimeUnit.SECONDS));
		// No action event means the chooser did not approve, so it stays open.
		assertEquals(new ArrayList<String>(), approved);
	}

	@Test
	void keywordsAddRemoveReplaceWithoutBackup() throws Exception {
		AppPrefs.getInstance().setExifToolBackupEnabled(false);
		try {
			// Each step holds keywords, mode and expected result: 1 adds "red, blue", 2 removes
			// "red" leaving "blue", 0 replaces everything with "green".
			String[][] steps = { { "red, blue", "1", "red, blue" }, { "red", "2", "blue" }, { "green", "0", "green" } };
			for (String[] step : steps) {
				KeywordTask task = new KeywordTask(new JFrame[0], null, folderA, step[0], Integer.parseInt(step[1]));
				try {
					task.doInBackground();
				} finally {
					// cleanup runs even when doInBackground throws.
					task.cleanup();
				}
				// folder A covers both a1 and b1 in its subfolder B.
				assertEquals(step[2], exif("Keywords", a1));
				assertEquals(step[2], exif("Keywords", b1));
			}
			// exiftool names its backups with an "_original" suffix, so none may exist when
			// backups are off.
			assertFalse(new File(a1.getPath() + "_original").exists());
		} finally {
			AppPrefs.getInstance().setExifToolBackupEnabled(true);
		}
	}

	@Test
	void slideShowStepsForwardBackAndWrapsUntilEscape() throws Exception {
		ArrayList<ImageFile> files = new ArrayList<ImageFile>();
		for (String name : new String[] { "1.jpg", "2.jpg", "3.jpg" })
			files.add((ImageFile) leaf(TestSupport.jpeg(new File(tmp, "show"), name, 32, 32, Color.GREEN)).getUserObject());
		ImagePanel panel = TestSupport.onEdt(() -> new ImagePanel(true, false));
		// One task is shared by the slide show and the key listener, which is how Escape stops the
		// show.
		BackgroundTask task = new BackgroundRunner(new JFrame[0], null, null);
		SlideShowKeyListener keys = new SlideShowKeyListener(tree, false, task);
		AtomicReference<Throwable> end = new AtomicReference<Throwable>();
		int delay = BelvaBex.slideShowDelay;
		// Shortened for the test and restored in finally.
		BelvaBex.slideShowDelay = 60;
		Thread show = new Thread(() -> {
			try {
				ImageTree.runSlideShow(tree, files, task, panel, null);
			} catch (Throwable e) {
				end.set(e);
			}
		});
		// The key listener reaches the running show through tree.slideShowThread.
		tree.slideShowThread = show;
		try {
			show.start();
			expect(panel, "1.jpg");
			int[] codes = { KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, KeyEvent.VK_LEFT, KeyEvent.VK_LEFT };
			// Wrapping both ways: Right from 3.jpg gives 1.jpg, and Left from 1.jpg gives 3.jpg.
			String[] shown = { "2.jpg", "3.jpg", "1.jpg", "3.jpg", "2.jpg" };
			for (int i = 0; i < codes.length; i++) {
				keys.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, codes[i], KeyEvent.CHAR_UNDEFINED));
				expect(panel, shown[i]);
			}
			keys.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
			show.join(10000);
			assertFalse(show.isAlive());
			// Escape must end runSlideShow with a UserCancelException.
			assertTrue(end.get() instanceof UserCancelException, String.valueOf(end.get()));
		} finally {
			BelvaBex.slideShowDelay = delay;
			// Set back to true so later slide shows start from the default direction.
			tree.forward = true;
			tree.slideShowThread = null;
		}
	}

	private static void expect(ImagePanel panel, String name) throws Exception {
		// Polls every 20 ms, for at most 10 seconds, until the panel's fileName property matches.
		for (long stop = System.currentTimeMillis() + 10000; !name.equals(panel.getImageProps().get("fileName")); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < stop, "expected " + name);
	}

	@Test
	void chartsCountImagesPerSubFolder() throws Exception {
		// X holds two images and Y one; one loose image sits directly under top, outside any
		// subfolder.
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("top"), x = new DefaultMutableTreeNode("X"),
				y = new DefaultMutableTreeNode("Y");
		top.add(x);
		top.add(y);
		x.add(leaf(a1));
		x.add(leaf(b1));
		y.add(leaf(a1));
		top.add(leaf(b1));
		CategoryDataset bars = TestSupport.onEdt(() -> {
			ImageTree.showFolderBarChart(top);
			return findChart().getChart().getCategoryPlot().getDataset();
		});
		// Bars count the images in each subfolder, under the row key "".
		assertEquals(2, bars.getValue("", "X").intValue());
		assertEquals(1, bars.getValue("", "Y").intValue());
		PieDataset pie = TestSupport.onEdt(() -> {
			ImageTree.showPieChart(top);
			return ((PiePlot) findChart().getChart().getPlot()).getDataset();
		});
		// The pie gives each subfolder's share of the three subfolder images as a percentage: X
		// 2/3 = 66.67, Y 1/3 = 33.33, so the loose image is not counted.
		assertEquals(200d / 3, pie.getValue("X").doubleValue(), 1e-9);
		assertEquals(100d / 3, pie.getValue("Y").doubleValue(), 1e-9);
	}

	private static ChartPanel findChart() {
		// Breadth-first search through MainPane's components.
		List<Component> todo = new ArrayList<Component>(Arrays.asList(MainPane.getInstance().getComponents()));
		while (!todo.isEmpty()) {
			Component c = todo.remove(0);
			if (c instanceof ChartPanel)
				return (ChartPanel) c;
			if (c instanceof Container)
				todo.addAll(Arrays.asList(((Container) c).getComponents()));
		}
		throw new AssertionError("no chart shown");
	}

	/** Folder commands only, run on the folder's items with "folder" as option; keywords need Actions. */
	@Test
	void folderMenuListsFolderCommandsAndHidesKeywordsWithoutActions() throws Exception {
		CountDownLatch ran = new CountDownLatch(1);
		List<String> got = new ArrayList<String>();
		// Records key, option and item count, then releases the latch.
		Command count = (items, key, option) -> {
			got.add(key + ":" + option + ":" + items.length);
			ran.countDown();
		};
		// One folder command and one image command; only the folder command may appear in the
		// folder menu.
		BelvaBex.registerCommand("Count Files", count, "folder");
		BelvaBex.registerCommand("For Images", count, "image");
		// With Actions hidden, keyword items must not appear.
		AppPrefs.getInstance().setShowActions(false);
		try {
			JPopupMenu menu = popup(folderA);
			List<String> labels = new ArrayList<String>();
			for (Component c : menu.getComponents())
				if (c instanceof JMenuItem)
					labels.add(((JMenuItem) c).getText());
			assertTrue(labels.containsAll(Arrays.asList("Copy Tree...", "Export...", "Create Playlist...", "Slide Show",
					"Slide Show from Desktop", "Bar Chart", "Pie Chart", "Count Files")), labels.toString());
			assertFalse(labels.contains("For Images"));
			assertFalse(labels.contains("Add Keywords..."));
			TestSupport.onEdt(() -> {
				for (Component c : menu.getComponents())
					if (c instanceof JMenuItem && "Count Files".equals(((JMenuItem) c).getText()))
						((JMenuItem) c).doClick();
				return null;
			});
			assertTrue(ran.await(10, TimeUnit.SECONDS));
			assertEquals(Arrays.asList("Count Files:folder:2"), got);
		} finally {
			AppPrefs.getInstance().setShowActions(true);
			// Removes both commands from the command map and from secondaryList, whose entries
			// start with the command name.
			BelvaBex.commands.remove("Count Files");
			BelvaBex.commands.remove("For Images");
			BelvaBex.secondaryList.removeIf(o -> ((Object[]) o)[0].equals("Count Files") || ((Object[]) o)[0].equals("For Images"));
		}
	}

	@Test
	void imageMenuShowsMapOnlyForGpsTaggedFiles() throws Exception {
		// Only a1 gets GPS tags; the W reference makes its longitude negative.
		TestSupport.exiftool("-GPSLatitude=48.5", "-GPSLatitudeRef=N", "-GPSLongitude=2.25", "-GPSLongitudeRef=W", a1.getPath());
		TestSupport.onEdt(() -> {
			// The tree is reset and folder A attached to the live root before the image popups are
			// built.
			ImageTree.resetTree(src.getPath());
			((DefaultMutableTreeNode) ImageTree.getTreeModel().getRoot()).add(folderA);
			return null;
		});
		ImageFile tagged = (ImageFile) ((DefaultMutableTreeNode) folderA.getChildAt(0)).getUserObject();
		ImageFile plain = (ImageFile) ((DefaultMutableTreeNode) folderA.getChildAt(1).getChildAt(0)).getUserObject();
		for (ImageFile file : new ImageFile[] { tagged, plain }) {
			List<String> labels = TestSupport.onEdt(() -> {
				List<String> l = new ArrayList<String>();
				for (Component c : ImagePopup.create(file).getComponents())
					if (c instanceof JMenuItem)
						l.add(((JMenuItem) c).getText());
				return l;
			});
			assertEquals(file == tagged, labels.contains("Show on Map"), file + " " + labels);
			assertTrue(labels.contains("Export...") && !labels.contains("Bar Chart"), labels.toString());
		}
		// 2.25 W becomes -2.25, and 48.5 N stays positive.
		assertArrayEquals(new double[] { 48.5, -2.25 }, ImagePopup.readPosition(tagged), 1e-6);
	}
}
