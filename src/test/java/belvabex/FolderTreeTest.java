/*
 * Builds the source-folder tree over a small temporary folder and checks which leaves appear and
 * in what order. There are two build paths: the Folders dialog's ImageFolderBuildTask, whose end
 * is found by polling BelvaBex.currentTask and buildingTree, and buildTreeNow, which signals
 * through a callback. After either, pending event-thread work is flushed before leaves() reads the
 * tree, so model updates posted at the end are included. tearDown stops any build still running
 * and resets the sort and folder preferences, which are shared by every test in the run.
 */
package belvabex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The source-folder tree: Folders dialog, folder scan, extension filter, date order, stopping.
 */
class FolderTreeTest {

	/**
	 * JUnit gives each test a fresh directory, so files from one test never reach the next.
	 */
	@TempDir
	File tmp;
	File a;

	/** a/1.jpg, a/b/2.jpg and a/notes.txt; only jpg files are wanted. */
	@BeforeEach
	void setUp() throws Exception {
		TestSupport.startProgram();
		a = new File(tmp, "a");
		TestSupport.jpeg(a, "1.jpg", 64, 48, Color.RED);
		TestSupport.jpeg(new File(a, "b"), "2.jpg", 64, 48, Color.BLUE);
		Files.writeString(new File(a, "notes.txt").toPath(), "notes");
		// The extension filter is set directly, so notes.txt stays out of the tree unless a test
		// widens it.
		BelvaBex.extensions = "jpg";
	}

	@AfterEach
	void tearDown() {
		// Stopping a leftover build leaves the program idle, so the next test's wait on
		// currentTask starts from a known state.
		BelvaBex.stopTreeBuild();
		AppPrefs.getInstance().setSortByDate(false);
		AppPrefs.getInstance().clearFolders();
	}

	/** Each leaf as "parent label/file name", in tree order. */
	private static List<String> leaves() throws Exception {
		// The node enumeration follows tree order; only nodes whose user object is an ImageFile
		// count as leaves, each labelled by its parent's user object.
		return TestSupport.onEdt(() -> {
			List<String> list = new ArrayList<String>();
			for (Enumeration<?> e = ImageTree.allNodes(); e.hasMoreElements(); ) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
				if (node.getUserObject() instanceof ImageFile)
					list.add(((DefaultMutableTreeNode) node.getParent()).getUserObject() + "/" + node.getUserObject());
			}
			return list;
		});
	}

	/** Starts the Folders dialog's build for folder a and waits until the new tree is built. */
	private void buildFromDialog(boolean recursive) throws Exception {
		AppPrefs.getInstance().clearFolders();
		AppPrefs.getInstance().addFolder(a.getPath());
		AppPrefs.getInstance().setRecursive(recursive);
		// The task in place before the dialog's build is remembered, so the loop below can tell
		// when a new task has replaced it.
		PausableThread before = BelvaBex.currentTask;
		TestSupport.onEdt(() -> {
			new ImageFolderBuildTask(new JFrame[] { BelvaBex.mainFrame }, new ImageFolderBrowserPanel()).start();
			return null;
		});
		// The polling gives up after 60 seconds with a failed assertion rather than hanging.
		long end = System.currentTimeMillis() + 60000;
		// The new task is stored before it starts; buildingTree is cleared when it ends.
		while (BelvaBex.currentTask == before || BelvaBex.buildingTree) {
			assertTrue(System.currentTimeMillis() < end, "tree build did not finish");
			Thread.sleep(50);
		}
		// join waits for the task's thread itself; flushEdt then applies any tree updates it
		// posted.
		BelvaBex.currentTask.join(60000);
		TestSupport.flushEdt();
	}

	/** Builds through buildTreeNow, as scripts do, and waits for the callback. */
	private static void buildNow() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		BelvaBex.buildTreeNow(done::countDown, false);
		// A build that never calls back fails here after 60 seconds.
		assertTrue(done.await(60, TimeUnit.SECONDS));
		TestSupport.flushEdt();
	}

	@Test
	void recursiveBuildShowsImagesUnderTheirFolders() throws Exception {
		buildFromDialog(true);
		// The sub-folder node is labelled b and precedes the top folder's own image, whose parent
		// label is the full path of a.
		assertEquals(List.of("b/2.jpg", a.getPath() + "/1.jpg"), leaves());
		// complete is expected only for a build that ran to its end.
		assertTrue(BelvaBex.currentTask.complete);
		assertEquals(List.of(a.getPath()), AppPrefs.getInstance().getFolders());
	}

	@Test
	void nonRecursiveBuildSkipsSubFolders() throws Exception {
		buildFromDialog(false);
		// Without recursion, b is not scanned at all, so 2.jpg gives no leaf.
		assertEquals(List.of(a.getPath() + "/1.jpg"), leaves());
		assertFalse(BelvaBex.recursive);
	}

	@Test
	void starExtensionKeepsAllFiles() throws Exception {
		// "*" replaces the jpg filter so the text file also becomes a leaf; the list is sorted
		// because only membership is checked.
		JSInterface.setExtensions("*");
		BelvaBex.sourceDirs = new ArrayList<File>(List.of(a));
		BelvaBex.recursive = false;
		buildNow();
		List<String> found = leaves();
		Collections.sort(found);
		assertEquals(List.of(a.getPath() + "/1.jpg", a.getPath() + "/notes.txt"), found);
	}

	@Test
	void sortByDateOrdersByDateTimeOriginal() throws Exception {
		// Names and dates in opposite order
		TestSupport.exiftool("-DateTimeOriginal=2021:01:01 00:00:00", new File(a, "1.jpg").getPath());
		TestSupport.jpeg(a, "3.jpg", 64, 48, Color.GREEN);
		TestSupport.exiftool("-DateTimeOriginal=2019:01:01 00:00:00", new File(a, "3.jpg").getPath());
		BelvaBex.sourceDirs = new ArrayList<File>(List.of(a));
		BelvaBex.recursive = false;
		AppPrefs.getInstance().setSortByDate(true);
		buildNow();
		// With date sorting, 3.jpg (2019) precedes 1.jpg (2021), although by name it would come
		// second.
		assertEquals(List.of(a.getPath() + "/3.jpg", a.getPath() + "/1.jpg"), leaves());
		AppPrefs.getInstance().setSortByDate(false);
		buildNow();
		// Turning the sort off returns the leaves to name order.
		assertEquals(List.of(a.getPath() + "/1.jpg", a.getPath() + "/3.jpg"), leaves());
	}

	@Test
	void newBuildStopsTheRunningOne() throws Exception {
		// Enough files for several ExifTool batches, so the first build is still running
		File big = new File(tmp, "big");
		big.mkdirs();
		// 1000 copies give a scan long enough that the first build is still running when the
		// second starts.
		for (int i = 0; i < 1000; i++)
			Files.copy(new File(a, "1.jpg").toPath(), new File(big, "p" + i + ".jpg").toPath());
		BelvaBex.sourceDirs = new ArrayList<File>(List.of(big));
		TestSupport.onEdt(() -> {
			// startTreeUpdate returns while its build runs, so buildingTree is already true right
			// afterwards.
			BelvaBex.startTreeUpdate(null);
			return null;
		});
		PausableThread first = BelvaBex.currentTask;
		assertTrue(BelvaBex.buildingTree);
		// The second build must ask the first to stop: the first never completes, is replaced, and
		// the second one shows all 1000 images.
		buildNow();
		assertTrue(first.isStopRequested());
		assertFalse(first.complete);
		assertNotSame(first, BelvaBex.currentTask);
		assertTrue(BelvaBex.currentTask.complete);
		assertEquals(1000, leaves().size());
		assertFalse(BelvaBex.buildingTree);

		TestSupport.onEdt(() -> {
			BelvaBex.startTreeUpdate(null);
			return null;
		});
		PausableThread third = BelvaBex.currentTask;
		// stopTreeBuild returns true when it stopped a running build and waits for that thread to
		// end; with nothing running, it returns false.
		assertTrue(BelvaBex.stopTreeBuild());
		assertFalse(third.isAlive());
		assertFalse(third.complete);
		assertFalse(BelvaBex.stopTreeBuild());
	}
}
