/*
 * Drives the Options dialog, Save and Open Settings, and the update check through the real menus
 * and dialogs. Before each test the live preferences are put aside and replaced by a fresh
 * AppPrefs, and the settings menu is trimmed back to its fixed items. After each test the old
 * preferences are restored, their tree and scan options reapplied, and the menu trimmed again, so
 * no test sees another's recent files or options. Each action is followed by waitTasks, so the
 * dialogs have been answered and the background work has ended before anything is asserted.
 */
package belvabex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Options dialog, Save/Open Settings with the recent list, and Check for Updates. A poller answers
 * the modal dialogs: file choosers get {@link #chooserFile}, the Options dialog is edited by
 * {@link #optionsEdit} and confirmed, any other message is recorded and answered No/OK.
 */
class OptionsTest {

	/**
	 * Synchronized because the event thread adds messages while the test thread reads them.
	 */
	static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Weak keys let closed dialogs be collected; add returns false for a dialog already seen, so
	 * each dialog is answered once although the poller visits every 100 ms.
	 */
	static final Set<Window> handled = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());
	static volatile File chooserFile;
	static volatile Consumer<Configuration> optionsEdit;
	/**
	 * volatile so the poller thread sees the flag cleared by stopPoller and leaves its loop.
	 */
	static volatile boolean polling;
	static AppPrefs saved;

	@TempDir
	File dir;

	@BeforeAll
	static void startPoller() throws Exception {
		TestSupport.startProgram();
		polling = true;
		Thread poller = new Thread(() -> {
			while (polling) {
				// Answering is posted to the event thread, which a modal dialog keeps running
				// through its own event loop while it waits.
				EventQueue.invokeLater(OptionsTest::answerDialogs);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// As a daemon, the poller cannot keep the JVM alive after the tests end.
		poller.setDaemon(true);
		poller.start();
	}

	@AfterAll
	static void stopPoller() {
		polling = false;
	}

	@BeforeEach
	void freshPrefs() throws Exception {
		waitTasks();
		// The live preferences are kept here so restorePrefs can put them back.
		saved = AppPrefs.getInstance();
		BelvaBex.setPrefs(new AppPrefs());
		TestSupport.onEdt(() -> { trimSettingsMenu(); return null; });
		messages.clear();
	}

	@AfterEach
	void restorePrefs() throws Exception {
		waitTasks();
		BelvaBex.setPrefs(saved);
		BelvaBex.applyTreeOptions(saved.getTreeOptions(), false);
		BelvaBex.applyScanOption();
		TestSupport.onEdt(() -> { trimSettingsMenu(); return null; });
		AppPrefs.flush(null);
	}

	private static void trimSettingsMenu() {
		// Items 0 and 1 are Open and Save; with no recent files the menu holds just these two, so
		// anything after them is removed.
		while (BelvaBex.settingsMenu.getItemCount() > 2)
			BelvaBex.settingsMenu.remove(2);
	}

	private static void answerDialogs() {
		for (Window w : Window.getWindows()) {
			// handled.add comes last, so only showing dialogs that have not been seen before are
			// marked and answered.
			if (!(w instanceof JDialog) || !w.isShowing() || !handled.add(w))
				continue;
			JFileChooser chooser = find(w, JFileChooser.class);
			if (chooser != null) {
				// approveSelection confirms the chooser as a user would, with chooserFile as the
				// chosen file.
				chooser.setSelectedFile(chooserFile);
				chooser.approveSelection();
				continue;
			}
			JOptionPane pane = find(w, JOptionPane.class);
			// The Options dialog is a JOptionPane whose message is the Configuration panel; it is
			// edited and confirmed with OK, while any other message is recorded and answered No.
			if (pane != null && pane.getMessage() instanceof Configuration) {
				optionsEdit.accept((Configuration) pane.getMessage());
				pane.setValue(JOptionPane.OK_OPTION);
			} else if (pane != null) {
				messages.add(String.valueOf(pane.getMessage()));
				pane.setValue(JOptionPane.NO_OPTION);
			}
		}
	}

	/**
	 * Depth-first, returning the first match, which may be c itself; null when none is found.
	 */
	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Waits until every task has ended and the event queue is empty. */
	private static void waitTasks() throws Exception {
		// At most 300 waits of 100 ms, so about 30 seconds, before failing.
		for (int i = 0; i < 300 && BackgroundTask.isRunning(); i++)
			Thread.sleep(100);
		assertFalse(BackgroundTask.isRunning(), "task still running");
		TestSupport.flushEdt();
	}

	private static void showOptions(Consumer<Configuration> edit) throws Exception {
		optionsEdit = edit;
		// The dialog opened here is answered by the poller; waitTasks then waits for whatever it
		// started.
		TestSupport.onEdt(() -> { BelvaBex.showOptions(); return null; });
		waitTasks();
	}

	/** Clicks Open Settings... (0), Save Settings... (1) or a recent entry (3 on), choosing file. */
	private static void clickSettings(int index, File file) throws Exception {
		chooserFile = file;
		// doClick runs the item's action on the event thread, as a user's click would.
		TestSupport.onEdt(() -> { BelvaBex.settingsMenu.getItem(index).doClick(); return null; });
		waitTasks();
	}

	@Test
	void optionsAreSavedAppliedAndReadBack() throws Exception {
		// The Options dialog's Browse button opens a file chooser, which the poller answers with
		// this path.
		chooserFile = new File("/usr/bin/exiftool");
		showOptions(c -> {
			c.widthField.setText("800");
			c.heightField.setText(" 600 ");
			c.slideshowField.setText("7");
			c.extField.setText("jpg,png");
			c.gfxMagicField.setText("orf, cr2");
			c.nodeLimitField.setText("500");
			c.dbComboBox.setSelectedItem("Trips");
			// doClick(0) flips each box from its default; the later comparison expects every saved
			// flag to differ from a fresh AppPrefs.
			for (JCheckBox cb : Arrays.asList(c.exportExifCB, c.exportSizeCB, c.applyPainterCB, c.thumbnailCheckbox,
					c.saveFilterCB, c.showActionsCB, c.turnOffBackupCB, c.sortCB, c.scanCB, c.rolloverCB, c.tagsCB,
					c.cacheImgCB, c.nodeLimitCB, c.dynaCB, c.nativeChooserCB))
				cb.doClick(0);
			// listeners act at once: size fields off with Original Size, limit field follows its box
			assertFalse(c.widthField.isEnabled());
			assertFalse(c.nodeLimitField.isEnabled());
			// The Show Actions preference has already changed before the dialog is confirmed.
			assertFalse(AppPrefs.getInstance().isShowActions());
			c.browseButton.doClick(0);
			assertEquals("/usr/bin/exiftool", c.pathField.getText());
		});
		// No message appeared, so every entered value was accepted.
		assertTrue(messages.isEmpty(), messages.toString());
		// Loading the default settings file proves that confirming the dialog wrote it.
		AppPrefs p = AppPrefs.load(AppPrefs.defaultFile());
		assertEquals(800, p.getExportWidth());
		// The height " 600 " is accepted despite its surrounding spaces.
		assertEquals(600, p.getExportHeight());
		assertEquals(7, p.getSlideShowDelay());
		assertEquals("jpg,png", p.getExtensions());
		// "orf, cr2" is split at the comma, trimmed and upper-cased into ORF and CR2.
		assertEquals(Arrays.asList("ORF", "CR2"), p.getGfxMagicExtensions());
		assertEquals("/usr/bin/exiftool", p.getExifToolPath());
		assertEquals("Trips", p.getCurrentCatalog());
		assertTrue(p.getCatalogs().contains("Trips"));
		assertEquals(500, p.getNodeLimit());
		AppPrefs d = new AppPrefs();
		boolean[] before = { d.isExportExif(), d.isExportSize(), d.isApplyPainter(), d.isUseCache(), d.isSaveFilters(),
				d.isShowActions(), d.isExifToolBackupEnabled(), d.isSortByDate(), d.isScanEnabled(),
				d.isRolloverEnabled(), d.isTagsEnabled(), d.isCacheImages(), d.isNodeLimitEnabled(),
				d.isDynamicLoad(), d.isNativeChooser() };
		boolean[] after = { p.isExportExif(), p.isExportSize(), p.isApplyPainter(), p.isUseCache(), p.isSaveFilters(),
				p.isShowActions(), p.isExifToolBackupEnabled(), p.isSortByDate(), p.isScanEnabled(),
				p.isRolloverEnabled(), p.isTagsEnabled(), p.isCacheImages(), p.isNodeLimitEnabled(),
				p.isDynamicLoad(), p.isNativeChooser() };
		for (int i = 0; i < before.length; i++)
			assertNotEquals(before[i], after[i], "checkbox " + i);
		// and in force without a restart
		assertEquals(800, BelvaBex.exportWidth);
		assertEquals(7, BelvaBex.slideShowDelay);
		assertEquals("jpg,png", BelvaBex.extensions);
		assertTrue(BelvaBex.exportSize);
		assertEquals(new File("/usr/bin/exiftool"), BelvaBex.exifToolFile);
		assertTrue(BelvaBex.gfxMagicExtensions.contains("CR2"));
	}

	@Test
	void invalidExportSizeOrDelayShowsErrorAndSavesNothing() throws Exception {
		// The default file is removed so the check below can prove nothing was written.
		AppPrefs.defaultFile().delete();
		showOptions(c -> {
			// A width of 0 is rejected; the sort box clicked alongside must not take effect
			// either.
			c.widthField.setText("0");
			c.sortCB.doClick(0);
		});
		showOptions(c -> {
			// A delay with a leading space is rejected, unlike the height in the previous test.
			c.slideshowField.setText(" 5");
			c.sortCB.doClick(0);
		});
		assertEquals(Arrays.asList("Invalid Export Size", "Invalid Slideshow Delay"), messages);
		assertFalse(AppPrefs.defaultFile().exists());
		assertFalse(AppPrefs.getInstance().isSortByDate());
		// The delay keeps the value of the fresh preferences, since the rejected entry was not
		// saved.
		assertEquals(5, AppPrefs.getInstance().getSlideShowDelay());
	}

	@Test
	void saveThenOpenSettingsRestoresTreeTagsFiltersAndRecentOrder() throws Exception {
		// Filter saving is on, so the active filters go into each saved file.
		AppPrefs.getInstance().setSaveFilters(true);
		File f = new File(dir, "a.ser"), g = new File(dir, "b.ser");
		BelvaBex.applyTreeOptions("Model,DateTimeOriginal:yyyy", false);
		ArrayList<Filter> group = new ArrayList<Filter>();
		group.add(new Filter("Model", FilterCondition.EQUALS, "X"));
		BelvaBex.activeFilters = new ArrayList<ArrayList<Filter>>(Collections.singletonList(group));
		// f is saved with two tree tags and one filter group; then the tags change and the filters
		// are cleared before g is saved.
		clickSettings(1, f);
		BelvaBex.applyTreeOptions("FileType", false);
		BelvaBex.activeFilters = null;
		clickSettings(1, g);

		// Opening f, then g, then f again must restore each file's tree tags and filters in turn.
		clickSettings(0, f);
		assertEquals("Model,DateTimeOriginal:yyyy", BelvaBex.treeTags);
		assertEquals("Model equals X", BelvaBex.activeFilters.get(0).get(0).toString());
		clickSettings(0, g);
		assertEquals("FileType", BelvaBex.treeTags);
		assertNull(BelvaBex.activeFilters);
		clickSettings(0, f);
		assertEquals("Model,DateTimeOriginal:yyyy", BelvaBex.treeTags);
		// f, opened last, comes first, and each file appears once although f was opened twice; the
		// recent entries sit at menu items 3 and 4.
		assertEquals(Arrays.asList(f.getAbsolutePath(), g.getAbsolutePath()), AppPrefs.getInstance().getRecentFiles());
		assertEquals(f.getAbsolutePath(), BelvaBex.settingsMenu.getItem(3).getText());
		assertEquals(g.getAbsolutePath(), BelvaBex.settingsMenu.getItem(4).getText());
		assertEquals(5, BelvaBex.settingsMenu.getItemCount());
		assertTrue(messages.isEmpty(), messages.toString());
	}

	@Test
	void deletedRecentFileIsDroppedFromMenu() throws Exception {
		File f = new File(dir, "gone.ser");
		// Saving and then opening f puts one recent entry into the menu, for four items.
		clickSettings(1, f);
		clickSettings(0, f);
		assertEquals(4, BelvaBex.settingsMenu.getItemCount());
		assertTrue(f.delete());
		// No chooser opens for a recent entry, so null is passed; the missing file gives one
		// message, and its entry leaves both the menu and the recent list.
		clickSettings(3, null);
		assertEquals(Collections.singletonList("Unable to import setting."), messages);
		assertEquals(2, BelvaBex.settingsMenu.getItemCount());
		assertTrue(AppPrefs.getInstance().getRecentFiles().isEmpty());
	}

	@Test
	void updateCheckAgainstLocalServer() throws Exception {
		String[] answer = new String[1];
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler reads answer[0] on every request, so each round below can change the reply.
		server.createContext("/version.txt", ex -> {
			byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			AppPrefs.getInstance().setUpdateUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/version.txt");
			for (String version : new String[] { "2.83", "2.90", "2.90 only" }) {
				// Three rounds: a reply of version 2.83 with notes and a link, version 2.90 with
				// the same, and 2.90 with nothing after it.
				answer[0] = version.equals("2.90 only") ? "2.90\n" : version + "\nnotes\nhttp://127.0.0.1/page\n";
				// Each check starts on the event thread; waitTasks waits for it and for its
				// message, which the poller records.
				TestSupport.onEdt(() -> { new UpdateCheckTask(BelvaBex.mainFrame).start(); return null; });
				waitTasks();
			}
		} finally {
			server.stop(0);
		}
		assertEquals(3, messages.size(), messages.toString());
		assertEquals("No updates available.", messages.get(0));
		assertTrue(messages.get(1).startsWith("Update 2.90 is available."), messages.get(1));
		// The reply holding only the version line is expected to count as a failed check.
		assertEquals("Unable to check for updates. Please try again later.", messages.get(2));
	}
}
