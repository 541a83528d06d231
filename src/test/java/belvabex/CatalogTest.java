/*
 * Integration tests over the running program's catalog. Before all tests, four JPEGs are tagged
 * with exiftool in a temp folder and imported into catalog CatalogTest, with the tree grouped by
 * Model. Most tests set filters, custom tags or grouping in BelvaBex's static fields and then call
 * tree(), which rebuilds the tree, waits for background work and renders the groups with their
 * leaves as a string. clearFilters resets that shared state after each test, and restore returns
 * to Default. Other tests cover refresh, scanning, PausableThread's pause handshake, filter
 * conditions, the filter dialog and clearing a catalog.
 */
package belvabex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Catalog import and the catalog tree, over four JPEGs: two Models, dates 2019 to 2022.
 */
class CatalogTest {

	static File dir;

	@BeforeAll
	static void importFolder() throws Exception {
		TestSupport.startProgram();
		// Lets any work begun by startProgram finish before the catalog is switched.
		waitIdle();
		dir = Files.createTempDirectory("catalog").toFile();
		photo("a.jpg", "Canon", "2021:05:01 10:00:00");
		photo("b.jpg", "Nikon", "2019:03:03 10:00:00");
		photo("c.jpg", "Canon", "2020:02:02 10:00:00");
		photo("d.jpg", "Nikon", "2022:01:01 10:00:00");
		AppPrefs prefs = AppPrefs.getInstance();
		// useCatalog closes the open catalog first, so the import below writes into CatalogTest.
		useCatalog("CatalogTest");
		prefs.clearFolders();
		prefs.addFolder(dir.getAbsolutePath());
		BelvaBex.extensions = "jpg";
		BelvaBex.applyTreeOptions("Model", false);
		DBAction.importAll(false, true);
		waitIdle();
	}

	@AfterEach
	void clearFilters() {
		// These fields are static and shared by every test, so filters, saved filters and custom
		// tags are cleared after each test and grouping goes back to Model.
		BelvaBex.activeFilters = null;
		AppPrefs.getInstance().setSaveFilters(false);
		AppPrefs.getInstance().setSavedFilters(null);
		BelvaBex.customTags.clear();
		BelvaBex.applyTreeOptions("Model", false);
	}

	@AfterAll
	static void restore() throws Exception {
		useCatalog("Default");
		BelvaBex.extensions = AppPrefs.getInstance().getExtensions();
		BelvaBex.applyTreeOptions("", false);
	}

	@Test
	void importThenTreeByModelGroupsTheFiles() throws Exception {
		// Within each group the leaves run from the oldest to the newest date, for example b.jpg
		// (2019) before d.jpg (2022).
		assertEquals("[Nikon[b.jpg, d.jpg], Canon[c.jpg, a.jpg]]", tree());
	}

	@Test
	void groupsAreOrderedAndFormatted() throws Exception {
		BelvaBex.applyTreeOptions("DateTimeOriginal:yyyy", false);
		assertEquals("[2022[d.jpg], 2021[a.jpg], 2020[c.jpg], 2019[b.jpg]]", tree());
	}

	@Test
	void filterOnModelKeepsOneGroup() throws Exception {
		// The value is lower case while the tag is Nikon, so EQUALS has to ignore case for this to
		// pass.
		BelvaBex.activeFilters = groups(group(true, false, new Filter("Model", FilterCondition.EQUALS, "nikon")));
		assertEquals("[Nikon[b.jpg, d.jpg]]", tree());
	}

	@Test
	void matchAnyAndPreviousFilter() throws Exception {
		// With matchAll false the group ORs its filters. BEFORE 2020 matches b.jpg and AFTER 2020
		// matches a.jpg and d.jpg, while c.jpg, dated in 2020, matches neither. ANDed with the
		// Canon group this leaves only a.jpg.
		ArrayList<Filter> any = group(false, false, new Filter("DateTimeOriginal", FilterCondition.BEFORE, "2020"),
				new Filter("DateTimeOriginal", FilterCondition.AFTER, "2020"));
		ArrayList<Filter> canon = group(true, true, new Filter("Model", FilterCondition.EQUALS, "Canon"));
		BelvaBex.activeFilters = groups(any, canon);
		assertEquals("[Canon[a.jpg]]", tree());
		// With andWithPrevFilter false the Canon group is ORed with the first one: {a, b, d} plus
		// {a, c} gives every file.
		canon.get(0).andWithPrevFilter = false;
		assertEquals("[Nikon[b.jpg, d.jpg], Canon[c.jpg, a.jpg]]", tree());
	}

	@Test
	void javaScriptFilter() throws Exception {
		BelvaBex.activeFilters = groups(group(true, false,
				new Filter("Model,DateTimeOriginal", FilterCondition.JAVASCRIPT, "Model == 'Canon' && DateTimeOriginal < '2021'")));
		assertEquals("[Canon[c.jpg]]", tree());
	}

	@Test
	void customTagTakesTheFirstMatchingValue() throws Exception {
		// New matches any Model containing "o", which covers both Canon and Nikon. b.jpg and c.jpg
		// still stay in Old because the first matching value wins.
		BelvaBex.customTags.put("Age", new ArrayList<CustomTagInfo>(Arrays.asList(
				new CustomTagInfo("Old", groups(group(true, false, new Filter("DateTimeOriginal", FilterCondition.BEFORE, "2021")))),
				new CustomTagInfo("New", groups(group(true, false, new Filter("Model", FilterCondition.CONTAINS, "o")))))));
		BelvaBex.applyTreeOptions("Age", false);
		assertEquals("[Old[b.jpg, c.jpg], New[a.jpg, d.jpg]]", tree());
	}

	@Test
	void reImportReplacesAndRefreshDropsDeletedFile() throws Exception {
		File e = photo("e.jpg", "Pentax", "2018:01:01 10:00:00");
		try {
			// Refresh on the single new file adds it to the catalog without a full import.
			DBAction.refresh(null, e, null);
			assertEquals("[Pentax[e.jpg], Nikon[b.jpg, d.jpg], Canon[c.jpg, a.jpg]]", tree());
			// Clearing Model and refreshing replaces the file's row, so e.jpg moves from Pentax to
			// the "-" group.
			TestSupport.exiftool("-Model=", e.getPath());
			DBAction.refresh(null, e, null);
			assertEquals("[Nikon[b.jpg, d.jpg], Canon[c.jpg, a.jpg], -[e.jpg]]", tree());
		} finally {
			// Deleting and refreshing inside finally keeps e.jpg out of later tests even when an
			// assertion above fails.
			assertTrue(e.delete());
			DBAction.refresh(null, e, null);
		}
		assertEquals("[Nikon[b.jpg, d.jpg], Canon[c.jpg, a.jpg]]", tree());
	}

	@Test
	void continuousScanAddsNewAndDropsDeletedFiles() throws Exception {
		File e = photo("e.jpg", "Pentax", "2018:01:01 10:00:00");
		AppPrefs.getInstance().setScanEnabled(true);
		try {
			BelvaBex.applyScanOption();
			String expected = "[Pentax[e.jpg], Nikon[b.jpg, d.jpg], Canon[c.jpg, a.jpg]]";
			// The scan works in the background, so the tree is polled for up to 10 seconds for the
			// new file, and for up to 15 seconds below for the deleted one.
			for (int i = 0; i < 100 && !tree().equals(expected); i++)
				Thread.sleep(100);
			assertEquals(expected, tree());
			assertTrue(e.delete());
			expected = "[Nikon[b.jpg, d.jpg], Canon[c.jpg, a.jpg]]";
			for (int i = 0; i < 150 && !tree().equals(expected); i++)
				Thread.sleep(100);
			assertEquals(expected, tree());
		} finally {
			AppPrefs.getInstance().setScanEnabled(false);
			BelvaBex.applyScanOption();
			e.delete();
		}
	}

	@Test
	void pauseAndWaitAlwaysMeetsTheWorker() throws Exception {
		// The worker only loops through waitWhilePaused. The controller pauses and unpauses it as
		// fast as it can for 3 seconds. If pauseAndWait ever misses the worker's notify, the
		// controller blocks, and the 15-second join turns that into a failed assertion instead of
		// a hang.
		PausableThread worker = new PausableThread() {
			@Override
			public void run() {
				while (!isStopRequested())
					waitWhilePaused();
			}
		};
		// The threads are daemons, so a hung pair can't keep the test JVM from exiting.
		worker.setDaemon(true);
		worker.start();
		long end = System.currentTimeMillis() + 3000;
		Thread controller = new Thread(() -> {
			while (System.currentTimeMillis() < end) {
				worker.pauseAndWait();
				worker.unpause();
			}
		});
		controller.setDaemon(true);
		controller.start();
		controller.join(15000);
		worker.requestStop();
		assertFalse(controller.isAlive(), "pauseAndWait missed the worker's notify");
	}

	@Test
	void buildOverEmptyCatalogSaysCatalogEmpty() throws Exception {
		useCatalog("EmptyCatalogTest");
		try {
			BelvaBex.buildTreeLater(null, true);
			String message = null;
			// Polls every 50 ms for up to 30 seconds for a showing option-pane dialog, disposes it
			// so the build can continue, and takes its message.
			for (int i = 0; i < 600 && message == null; i++) {
				Thread.sleep(50);
				message = TestSupport.onEdt(() -> {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing()
								&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
							w.dispose();
							return String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
						}
					return null;
				});
			}
			assertTrue(message != null && message.startsWith("Catalog empty"), String.valueOf(message));
			waitIdle();
		} finally {
			useCatalog("CatalogTest");
		}
	}

	@Test
	void numberAndDateConditions() {
		// Fractions compare by value: 1/200 is 0.005, which is less than 0.0167 for 1/60. A
		// non-number such as "-" fails GREATER_THAN.
		assertTrue(FilterCondition.LESS_THAN.test("1/200", "1/60"));
		assertTrue(FilterCondition.GREATER_THAN.test("5.6", "-2"));
		assertFalse(FilterCondition.GREATER_THAN.test("-", "1"));
		// Dates accept EXIF colons and ISO dashes alike. A day in 2020 is not AFTER 2020, and an
		// empty date is not BEFORE 2020.
		assertTrue(FilterCondition.AFTER.test("2020:01:02 03:04:05", "2020-01-01"));
		assertFalse(FilterCondition.AFTER.test("2020:01:02 03:04:05", "2020"));
		assertFalse(FilterCondition.BEFORE.test("", "2020"));
	}

	@Test
	void plusTabAddsAGroupAndClosingRenumbers() throws Exception {
		TestSupport.onEdt(() -> {
			MainFilterPanel p = new MainFilterPanel();
			// Selecting index 1, the plus tab, adds Filter 2 there and keeps it selected, which
			// gives three tabs.
			p.tabPane.setSelectedIndex(1);
			assertEquals(3, p.tabPane.getTabCount());
			assertEquals(1, p.tabPane.getSelectedIndex());
			assertEquals("Filter 2", p.tabPane.getTitleAt(1));
			// Removing the first group renames the remaining ones so the titles stay numbered from
			// 1.
			p.removeGroup(0);
			assertEquals(2, p.tabPane.getTabCount());
			assertEquals("Filter 1", p.tabPane.getTitleAt(0));
			assertEquals(0, p.tabPane.getSelectedIndex());
			return null;
		});
	}

	@Test
	void filterDialogOkAppliesAndSavesResetKeepsDialogOpen() throws Exception {
		// Saving is switched on, so OK must also store the applied filters in the preferences.
		AppPrefs.getInstance().setSaveFilters(true);
		JDialog dialog = TestSupport.onEdt(() -> {
			MainFilterPanel p = new MainFilterPanel();
			p.setFilters(groups(group(true, false, new Filter("Model", FilterCondition.EQUALS, "Canon"))));
			JOptionPane pane = new JOptionPane(p);
			JDialog d = new JDialog(BelvaBex.mainFrame, "Filters", false);
			d.setContentPane(pane);
			d.setVisible(true);
			pane.addPropertyChangeListener(new FilterDialogListener(d, pane, p));
			// Reset clears the panel's filters but leaves the dialog open; the OK below applies
			// the filters and hides the dialog.
			pane.setValue("Reset");
			assertTrue(d.isVisible());
			assertNull(p.getFilters());
			p.setFilters(groups(group(true, false, new Filter("Model", FilterCondition.EQUALS, "Canon"))));
			pane.setValue("OK");
			return d;
		});
		waitIdle();
		assertFalse(dialog.isVisible());
		assertEquals("[[Model equals Canon]]", String.valueOf(BelvaBex.activeFilters));
		// The applied filters and the saved filters are the same list object.
		assertSame(BelvaBex.activeFilters, AppPrefs.getInstance().getSavedFilters());
		assertEquals("[Canon[c.jpg, a.jpg]]", tree());
	}

	@Test
	void clearCatalogDeletesItsFilesAndListEntry() throws Exception {
		useCatalog("ToClear");
		DBAction.createTables(BelvaBex.getConnection());
		BelvaBex.closeCatalog();
		// Once its tables are created and it is closed, the catalog exists on disk as
		// ToClear.mv.db.
		assertTrue(new File(BelvaBex.dataDirectory + "database", "ToClear.mv.db").exists());
		AppPrefs prefs = AppPrefs.getInstance();
		prefs.addDatabase("ToClear");
		Configuration config = TestSupport.onEdt(() -> new Configuration(null, "", false, 5, false));
		// Clearing the current catalog must delete its file, drop it from the catalog list and
		// fall back to Default, both in the preferences and in the configuration's combo box.
		new ClearCatalogTask(config, new javax.swing.JFrame[] { BelvaBex.mainFrame }, "ToClear").start();
		waitIdle();
		assertFalse(new File(BelvaBex.dataDirectory + "database", "ToClear.mv.db").exists());
		assertFalse(prefs.getCatalogs().contains("ToClear"));
		assertEquals("Default", prefs.getCurrentCatalog());
		assertEquals("Default", config.dbComboBox.getSelectedItem());
		useCatalog("CatalogTest");
	}

	private static File photo(String name, String model, String date) throws Exception {
		// Writes a 32 by 24 gray JPEG, then exiftool writes Model and DateTimeOriginal, using
		// EXIF's colon date format.
		File f = TestSupport.jpeg(dir, name, 32, 24, Color.GRAY);
		TestSupport.exiftool("-Model=" + model, "-DateTimeOriginal=" + date, f.getPath());
		return f;
	}

	private static void useCatalog(String name) {
		BelvaBex.closeCatalog();
		AppPrefs.getInstance().setDatabase(name);
	}

	/**
	 * Sets the same flags on every filter in the group and returns those same Filter objects, so a
	 * test can later flip a flag on one of them.
	 */
	private static ArrayList<Filter> group(boolean matchAll, boolean andWithPrev, Filter... filters) {
		for (Filter f : filters) {
			f.matchAll = matchAll;
			f.andWithPrevFilter = andWithPrev;
		}
		return new ArrayList<Filter>(Arrays.asList(filters));
	}

	@SafeVarargs
	private static ArrayList<ArrayList<Filter>> groups(ArrayList<Filter>... groups) {
		return new ArrayList<ArrayList<Filter>>(Arrays.asList(groups));
	}

	/** Waits until no task and no tree build runs, then until the tree insertions are done. */
	private static void waitIdle() throws Exception {
		// Makes up to 1200 polls of 50 ms, one minute in all. The second EDT flush catches events
		// posted by those run in the first.
		for (int i = 0; i < 1200 && (BackgroundTask.isRunning() || BelvaBex.buildingTree); i++)
			Thread.sleep(50);
		TestSupport.flushEdt();
		TestSupport.flushEdt();
	}

	/** Builds the catalog tree and lists its groups with their leaves. */
	private static String tree() throws Exception {
		BelvaBex.buildTreeLater(null, true);
		waitIdle();
		return TestSupport.onEdt(() -> {
			ArrayList<String> groups = new ArrayList<String>();
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) ImageTree.getTreeModel().getRoot();
			for (int i = 0; i < root.getChildCount(); i++) {
				DefaultMutableTreeNode group = (DefaultMutableTreeNode) root.getChildAt(i);
				ArrayList<String> leaves = new ArrayList<String>();
				for (int j = 0; j < group.getChildCount(); j++)
					leaves.add(String.valueOf(((DefaultMutableTreeNode) group.getChildAt(j)).getUserObject()));
				// Each group prints as its label followed by its leaf list, for example
				// Nikon[b.jpg, d.jpg].
				groups.add(group.getUserObject() + "" + leaves);
			}
			return groups.toString();
		});
	}
}
