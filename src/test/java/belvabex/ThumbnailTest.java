/*
 * Tests the thumbnail grid a folder shows, using the live tree and panel. setUp starts the
 * program, points the cache at a temporary directory and adds a "photos" node with three generated
 * 640×480 JPEGs under the tree's root. tearDown clears the panel and detaches that node so tests
 * do not see each other's nodes. show loads the folder's thumbnails; buttons reads the resulting
 * ImageButtons back from the panel's scroll view. waitFor polls a condition on the event thread.
 * Tests then check icons, the disk cache, the node-limit question, and file tasks started through
 * runTask, which waits until BackgroundTask reports nothing running.
 */
package belvabex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThumbnailTest {

	/**
	 * JUnit makes a new temporary directory for each test.
	 */
	@TempDir
	File tmp;
	File photos;
	DefaultMutableTreeNode folder;

	/** A folder node with a.jpg, b.jpg and c.jpg under the tree's root, and an empty cache. */
	@BeforeEach
	void setUp() throws Exception {
		TestSupport.startProgram();
		photos = new File(tmp, "photos");
		// cacheDir is used as a string prefix, so it must end with a separator.
		BelvaBex.cacheDir = new File(tmp, "cache").getPath() + File.separator;
		// Emptying the in-memory cache means icons must come from the image files or the disk
		// cache.
		BelvaBex.imageCache.clear();
		// A limit of 10000 leaves the three images below it; only the node-limit test lowers it.
		AppPrefs.getInstance().setNodeLimitEnabled(true);
		AppPrefs.getInstance().setNodeLimit(10000);
		AppPrefs.getInstance().setUseCache(true);
		// Inserting through the model on the event thread notifies the tree's listeners, which
		// DefaultMutableTreeNode.add alone would not do.
		folder = TestSupport.onEdt(() -> {
			DefaultMutableTreeNode f = new DefaultMutableTreeNode("photos");
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) ImageTree.getTreeModel().getRoot();
			ImageTree.getTreeModel().insertNodeInto(f, root, root.getChildCount());
			return f;
		});
		Color[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		for (int i = 0; i < 3; i++) {
			// 'a' + i gives a.jpg, b.jpg and c.jpg, coloured red, green and blue.
			String name = (char) ('a' + i) + ".jpg";
			TestSupport.jpeg(photos, name, 640, 480, colors[i]);
			addNode(name);
		}
	}

	@AfterEach
	void tearDown() throws Exception {
		// Restores the limit in case a test lowered it.
		AppPrefs.getInstance().setNodeLimit(10000);
		TestSupport.onEdt(() -> {
			ThumbnailPanel.getInstance().clear(true);
			// removeNodeFromParent throws IllegalArgumentException for a node with no parent, so a
			// folder that is already detached is skipped.
			if (folder.getParent() != null)
				ImageTree.getTreeModel().removeNodeFromParent(folder);
			return null;
		});
		// Points the cache back at the data directory for later tests.
		BelvaBex.cacheDir = BelvaBex.dataDirectory;
	}

	private DefaultMutableTreeNode addNode(String name) throws Exception {
		return TestSupport.onEdt(() -> {
			DefaultMutableTreeNode n = new DefaultMutableTreeNode(new ImageFile(name, photos.getPath(), "-", "JPEG",
					"-", "-", "-", new ArrayList<String>(), "-"));
			ImageTree.getTreeModel().insertNodeInto(n, folder, folder.getChildCount());
			return n;
		});
	}

	private static List<ImageButton> buttons() throws Exception {
		return TestSupport.onEdt(() -> {
			List<ImageButton> list = new ArrayList<ImageButton>();
			// Every child of the scroll view is cast to ImageButton, so the view must hold only
			// buttons.
			JPanel grid = (JPanel) ThumbnailPanel.getInstance().scrollPane.getViewport().getView();
			for (Component c : grid.getComponents())
				list.add((ImageButton) c);
			return list;
		});
	}

	private void show() throws Exception {
		TestSupport.onEdt(() -> {
			ImageTree.getInstance().loadThumbnails(folder);
			return null;
		});
	}

	private static void waitFor(String what, java.util.concurrent.Callable<Boolean> test) throws Exception {
		// Deadline 20 seconds, checked every 50 ms; the test itself runs on the event thread.
		long end = System.currentTimeMillis() + 20000;
		while (!TestSupport.onEdt(test)) {
			assertTrue(System.currentTimeMillis() < end, "timed out: " + what);
			Thread.sleep(50);
		}
	}

	private static void waitForIcons() throws Exception {
		// The buttons are read once, so the check waits on these same instances.
		List<ImageButton> list = buttons();
		waitFor("icons", () -> {
			for (ImageButton b : list)
				if (b.getIcon() == null)
					return false;
			return true;
		});
	}

	private static void runTask(BackgroundTask task) throws Exception {
		task.start();
		waitFor("task", () -> !BackgroundTask.isRunning());
	}

	@Test
	void folderOfThreeImagesGivesThreeButtonsWithIcons() throws Exception {
		show();
		List<ImageButton> list = buttons();
		assertEquals(3, list.size());
		assertEquals("a.jpg", list.get(0).data.fileName);
		waitForIcons();
		// 640×480 scaled to width 150 keeps the aspect ratio: 480 × 150 / 640 = 112.5, which gives
		// a height of 113.
		assertEquals(150, list.get(0).getIcon().getIconWidth());
		assertEquals(113, list.get(0).getIcon().getIconHeight());
	}

	@Test
	void refreshWithNothingSelectedLeavesTheThumbnails() throws Exception {
		show();
		TestSupport.onEdt(() -> {
			ImageTree.getInstance().clearSelection();
			assertEquals("Thumb", MainPane.getInstance().getCurrentPanelName());
			// A refresh with no selection must keep the three buttons.
			ImageTree.refreshIfThumbView();
			return null;
		});
		assertEquals(3, buttons().size());
	}

	@Test
	void secondLoadReadsTheDiskCache() throws Exception {
		show();
		waitForIcons();
		for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
			// The cache path comes from the hash of the image's full path: low byte, then second
			// byte, as two hex folders. A hash of 0x12AB34CD gives cacheDir + "cd/34", holding the
			// file under its own name.
			int hash = (photos.getPath() + File.separator + name).hashCode();
			File cached = new File(BelvaBex.cacheDir + String.format("%02x/%02x", hash & 0xFF, (hash >> 8) & 0xFF), name);
			assertTrue(cached.isFile(), cached.getPath());
			// only the cache is left to give a thumbnail
			assertTrue(new File(photos, name).delete());
		}
		// With the memory cache empty and the files deleted, only the disk cache can provide
		// icons.
		BelvaBex.imageCache.clear();
		show();
		waitForIcons();
		assertEquals(3, buttons().size());
	}

	@Test
	void aboveTheNodeLimitNoSkipsTheThumbnails() throws Exception {
		// A limit of 2 is below the folder's three images, so show asks a question first.
		AppPrefs.getInstance().setNodeLimit(2);
		// show is expected to block until the question is answered, so a second thread polls for a
		// showing dialog with a "No" button and clicks it.
		Thread answer = new Thread(() -> {
			try {
				AbstractButton no = null;
				while (no == null) {
					Thread.sleep(50);
					no = TestSupport.onEdt(() -> {
						for (Window w : Window.getWindows())
							if (w instanceof JDialog && w.isShowing())
								return find((JDialog) w, "No");
						return null;
					});
				}
				SwingUtilities.invokeLater(no::doClick);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		answer.start();
		show();
		answer.join();
		List<ImageButton> list = buttons();
		assertEquals(3, list.size());
		for (ImageButton b : list) {
			// After "No", buttons are not queued for loading and show the file name as text.
			assertFalse(b.queued);
			assertEquals(b.data.fileName, b.getText());
		}
		assertTrue(ThumbnailPanel.getInstance().thumbQueue.isEmpty());
	}

	/**
	 * Depth-first search for a button with exactly this text; returns null if there is none.
	 */
	private static AbstractButton find(java.awt.Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof java.awt.Container) {
				AbstractButton b = find((java.awt.Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	void deleteDestroyRemovesFilesButtonsAndNodes() throws Exception {
		show();
		List<ImageButton> list = buttons();
		// The action gets the first two buttons, a.jpg and b.jpg.
		runTask(new DeleteFilesTask(new DeleteAction(null, "Delete", list.subList(0, 2)), null, true));
		assertFalse(new File(photos, "a.jpg").exists());
		assertFalse(new File(photos, "b.jpg").exists());
		assertTrue(new File(photos, "c.jpg").exists());
		// The remaining button is the same instance as before the delete.
		assertEquals(Arrays.asList(list.get(2)), buttons());
		assertEquals(1, folder.getChildCount());
	}

	@Test
	void playlistHoldsAbsoluteOrRelativeLines() throws Exception {
		show();
		// The b.jpg and c.jpg buttons.
		List<ImageButton> list = buttons().subList(1, 3);
		File m3u = new File(tmp, "lists/p.m3u");
		m3u.getParentFile().mkdirs();
		// Mode 0 writes absolute paths. Mode 1 writes paths relative to the playlist's folder, so
		// lists/p.m3u refers to photos/b.jpg as ../photos/b.jpg.
		runTask(new PlaylistTask(new PlaylistAction(null, "Playlist", list), null, 0, m3u));
		assertEquals(Arrays.asList(new File(photos, "b.jpg").getAbsolutePath(), new File(photos, "c.jpg").getAbsolutePath()),
				Files.readAllLines(m3u.toPath()));
		runTask(new PlaylistTask(new PlaylistAction(null, "Playlist", list), null, 1, m3u));
		assertEquals(Arrays.asList("../photos/b.jpg", "../photos/c.jpg"), Files.readAllLines(m3u.toPath()));
	}

	@Test
	void copyToFolderMakesUniqueNameForClash() throws Exception {
		show();
		File dest = new File(tmp, "dest");
		// A different a.jpg already sits in the destination.
		File clash = TestSupport.jpeg(dest, "a.jpg", 10, 10, Color.BLACK);
		byte[] clashBytes = Files.readAllBytes(clash.toPath());
		runTask(new SingleFileTask(new SingleFileAction(null, "Copy", buttons().subList(0, 2)), null, dest));
		assertArrayEquals(clashBytes, Files.readAllBytes(clash.toPath()));
		assertArrayEquals(Files.readAllBytes(new File(photos, "a.jpg").toPath()),
				Files.readAllBytes(new File(dest, "a_1.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(new File(photos, "b.jpg").toPath()),
				Files.readAllBytes(new File(dest, "b.jpg").toPath()));
		// Three files: the untouched a.jpg, the renamed copy a_1.jpg, and b.jpg.
		assertEquals(3, dest.list().length);
	}

	@Test
	void nodeInsertedUnderShownFolderAppearsInPlace() throws Exception {
		show();
		TestSupport.onEdt(() -> {
			DefaultMutableTreeNode n = new DefaultMutableTreeNode(new ImageFile("ab.jpg", photos.getPath(), "-", "JPEG",
					"-", "-", "-", new ArrayList<String>(), "-"));
			// Inserted at index 1, between a.jpg and b.jpg; addThumbnail must place the button at
			// the same position.
			ImageTree.getTreeModel().insertNodeInto(n, folder, 1);
			ThumbnailPanel.getInstance().addThumbnail(folder, n);
			return null;
		});
		List<ImageButton> list = buttons();
		assertEquals(Arrays.asList("a.jpg", "ab.jpg", "b.jpg", "c.jpg"),
				Arrays.asList(list.get(0).data.fileName, list.get(1).data.fileName, list.get(2).data.fileName,
						list.get(3).data.fileName));
	}

	@Test
	void shiftClickSelectsRangeAndCtrlClickToggles() throws Exception {
		show();
		List<ImageButton> list = buttons();
		List<ImageButton> selection = TestSupport.onEdt(() -> {
			ThumbnailPanel panel = ThumbnailPanel.getInstance();
			panel.select(list.get(0), false, false);
			panel.select(list.get(2), false, true);
			panel.select(list.get(1), true, false);
			return panel.getSelection();
		});
		assertEquals(Arrays.asList(list.get(0), list.get(2)), selection);
	}
}
