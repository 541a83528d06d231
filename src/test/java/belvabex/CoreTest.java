/*
 * Checks the program's core pieces: the started main window must contain the tree, image,
 * thumbnail, metadata and status components and the expected menu entries. A background task must
 * report cancellation or an error through failed and must run cleanup on the event thread.
 * Preferences written to a file must load back. Menu texts are gathered on the event thread and
 * compared outside it. The task tests use a Probe subclass whose latch lets the test wait for the
 * last callback.
 */
package belvabex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

import swingtask.UserCancelException;

class CoreTest {

	@Test
	void mainWindowHoldsTreeCardsPaneStatusBarAndMenus() throws Exception {
		// The program must be started first, since the main frame and the singletons are read
		// next.
		TestSupport.startProgram();
		List<String> found = TestSupport.onEdt(() -> {
			List<String> names = new ArrayList<String>();
			assertTrue(BelvaBex.mainFrame.isShowing());
			Container content = BelvaBex.mainFrame.getContentPane();
			// contains climbs from the component upward, so a singleton nested at any depth inside
			// the content pane counts.
			assertTrue(contains(content, ImageTree.getInstance()));
			assertTrue(contains(content, ImagePanel.getInstance()));
			assertTrue(contains(content, ThumbnailPanel.getInstance()));
			assertTrue(contains(content, ExifPane.getInstance()));
			assertTrue(contains(content, StatusBar.getInstance()));
			JMenuBar bar = BelvaBex.mainFrame.getJMenuBar();
			// Only JMenu children of the bar are walked, and collect adds every title and item
			// text at all depths into one flat list.
			for (Component c : bar.getComponents())
				if (c instanceof JMenu)
					collect((JMenu) c, names);
			return names;
		});
		for (String item : new String[] { "Folders...", "Import Folders into Catalog", "Build Tree from Catalog",
				"Tree Tags...", "Filters...", "Fullscreen Settings", "Options...", "Script Settings...", "Console",
				"Check for Updates", "Exit", "Open Settings...", "Save Settings..." })
			assertTrue(found.contains(item), item);
		// Showing a chart, even with an empty dataset, is expected to switch the main pane's card
		// to "Chart".
		MainPane.getInstance().showBarChart(new org.jfree.data.category.DefaultCategoryDataset(), "x");
		assertEquals("Chart", MainPane.getInstance().getCurrentPanelName());
	}

	/**
	 * True when parent is c itself or any ancestor of c; false once the parent chain ends at null.
	 */
	private static boolean contains(Container parent, Component c) {
		for (Component p = c; p != null; p = p.getParent())
			if (p == parent)
				return true;
		return false;
	}

	/**
	 * Adds the menu's own title before its items, so submenu titles such as those nested in a menu
	 * are found too.
	 */
	private static void collect(JMenu menu, List<String> names) {
		names.add(menu.getText());
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item instanceof JMenu)
				collect((JMenu) item, names);
			else if (item != null)
				names.add(item.getText());
		}
	}

	/** Records which of done, failed and cleanup ran, and on which thread. */
	static class Probe extends BackgroundTask {
		/**
		 * Counted down once in cleanup, so awaiting it waits until the task's final callback has
		 * run.
		 */
		final CountDownLatch finished = new CountDownLatch(1);
		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		/**
		 * volatile because the callbacks write these on another thread while the test thread reads
		 * them.
		 */
		volatile boolean doneCalled, edt;
		final Exception toThrow;

		Probe(Exception toThrow) {
			this.toThrow = toThrow;
		}

		@Override
		protected Object doInBackground() throws Exception {
			// With an exception given, the task fails at once; otherwise the loop has no exit, so
			// only an exception from advance or sleep can end it, which is how cancellation has to
			// reach it.
			if (toThrow != null)
				throw toThrow;
			while (true) {
				advance();
				Thread.sleep(5);
			}
		}

		@Override
		protected void done(Object result) {
			doneCalled = true;
		}

		@Override
		protected void failed(Throwable e) {
			failure.set(e);
		}

		@Override
		protected void cleanup() {
			edt = java.awt.EventQueue.isDispatchThread();
			finished.countDown();
		}
	}

	@Test
	void cancelledTaskFailsWithUserCancelAndCleansUp() throws Exception {
		Probe probe = new Probe(null);
		probe.start();
		// The short wait lets the loop call advance several times before cancel arrives.
		Thread.sleep(50);
		probe.cancel();
		assertTrue(probe.finished.await(5, TimeUnit.SECONDS));
		// After cancel, failed receives a UserCancelException, done is never called, cleanup ran
		// on the event thread, and checkCancelled keeps throwing afterwards.
		assertTrue(probe.failure.get() instanceof UserCancelException);
		assertFalse(probe.doneCalled);
		assertTrue(probe.edt);
		assertThrows(UserCancelException.class, probe::checkCancelled);
	}

	@Test
	void failingTaskReportsItsErrorNotDone() throws Exception {
		IOException error = new IOException("disk gone");
		Probe probe = new Probe(error);
		probe.start();
		assertTrue(probe.finished.await(5, TimeUnit.SECONDS));
		// assertSame requires the very instance thrown to reach failed, not a wrapper around it.
		assertSame(error, probe.failure.get());
		assertFalse(probe.doneCalled);
	}

	@Test
	void settingsWrittenToAFileReadBack() throws Exception {
		AppPrefs prefs = new AppPrefs();
		AppPrefs old = AppPrefs.instance;
		// The shared instance is swapped so flush writes these preferences; finally restores the
		// old one for later tests.
		AppPrefs.instance = prefs;
		try {
			prefs.setExportWidth(640);
			prefs.setTreeOptions("Model,DateTimeOriginal:yyyy");
			prefs.addFolder("/photos");
			prefs.setScriptSettings(new String[] { "graal", "print(1)", "" });
			// A new temporary directory ensures the file does not exist before flush.
			File file = new File(Files.createTempDirectory("prefs").toFile(), "my.settings");
			AppPrefs.flush(file);
			AppPrefs back = AppPrefs.load(file);
			assertEquals(640, back.getExportWidth());
			assertEquals("Model,DateTimeOriginal:yyyy", back.getTreeOptions());
			assertEquals(List.of("/photos"), back.getFolders());
			assertArrayEquals(new String[] { "graal", "print(1)", "" }, (String[]) back.getScriptSettings());
			// Loading a file that does not exist is expected to give defaults, here an export
			// width of 1024.
			assertEquals(1024, AppPrefs.load(new File(file.getParent(), "missing")).getExportWidth());
		} finally {
			AppPrefs.instance = old;
		}
	}
}
