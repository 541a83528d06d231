/*
 * Exercises the program's scripting layer against the running Swing program. Most tests first call
 * applySettings, which picks an engine and an init script in the Script Settings dialog and waits
 * until the preferences hold a new settings object. They then check what the script registered:
 * menu commands, callbacks, painters, timers and error reporting. Painter checks use showRedImage,
 * then paintUntil and firstPixel, which render the panel into an off-screen image and poll until
 * the painter's colour appears; near compares colours with a tolerance. waitFor is the shared
 * polling loop. Tests that read JSInterface's map clear it first, because the map is shared.
 */
package belvabex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ScriptingTest {

	/** Enters the settings in Script Settings... and presses OK, then waits for the reload. */
	private static void applySettings(String engine, String script) throws Exception {
		TestSupport.startProgram();
		// Kept by reference: the wait below ends only when getScriptSettings returns a different
		// object, so applying the dialog must leave a new instance there.
		Object before = AppPrefs.getInstance().getScriptSettings();
		// Queued with invokeLater so this thread does not wait for showDialog to return; the
		// dialog is then found by polling the open windows for its title.
		EventQueue.invokeLater(JSPanel2::showDialog);
		JDialog dialog = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "Script Settings".equals(((JDialog) w).getTitle()))
					return (JDialog) w;
			return null;
		});
		TestSupport.onEdt(() -> {
			Container pane = dialog.getContentPane();
			// find returns the first component of each type in a depth-first walk, so each lookup
			// takes the first combo box, text area and text field the dialog holds.
			find(pane, JComboBox.class).setSelectedItem(engine);
			find(pane, JTextArea.class).setText(script);
			find(pane, JTextField.class).setText("");
			((JOptionPane) pane).setValue("OK");
			return null;
		});
		// waitFor treats null as "not yet", so a false comparison is mapped to null.
		waitFor(() -> AppPrefs.getInstance().getScriptSettings() != before ? true : null);
		// Lets event-thread work queued by the reload finish before the engine class is checked.
		TestSupport.flushEdt();
		// "graal" must yield GraalScriptEngine, and any other engine name must yield RhinoEngine.
		assertEquals(engine.equals("graal") ? GraalScriptEngine.class : RhinoEngine.class, BelvaBex.scriptEngine.getClass());
	}

	/**
	 * Depth-first search in component order. Each child is tested before its own children are
	 * searched. Returns null when nothing matches, and callers use the result without a null
	 * check.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return (T) child;
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Polls at most 200 times at 100 ms, about 20 seconds, and returns the first non-null result.
	 * check runs on the calling thread, so checks that touch Swing wrap themselves in onEdt. The
	 * return after fail only satisfies the compiler, because fail throws.
	 */
	private static <T> T waitFor(Callable<T> check) throws Exception {
		for (int i = 0; i < 200; i++) {
			T value = check.call();
			if (value != null)
				return value;
			Thread.sleep(100);
		}
		fail("timed out");
		return null;
	}

	@ParameterizedTest
	@ValueSource(strings = { "rhino", "graal" })
	void initScriptRegistersFolderCommandThatRunsOnTheFolderItems(String engine) throws Exception {
		// Clearing stops a 'listed' entry left by the other engine's run from satisfying the wait
		// below.
		JSInterface.getMap().clear();
		// Both the command and the callback write their arguments into the shared map, so Java can
		// read back what the script received.
		applySettings(engine, "addMenuCommand('List', function(items, key, option){\n"
				+ "  var names = []; for (var i = 0; i < items.length; i++) names.push('' + items[i].name);\n"
				+ "  getMap().put('listed', names.join(',') + ' ' + key + ' ' + option);\n"
				+ "}, 'folder');\n"
				+ "registerCallback('onPainterChanged', function(name, removed){ getMap().put('painter', name + ' ' + removed); });");
		// The folder node is built on its own, outside the tree; its two leaves differ only in
		// file name.
		DefaultMutableTreeNode folder = new DefaultMutableTreeNode("photos");
		for (String name : new String[] { "a.jpg", "b.jpg" })
			folder.add(new DefaultMutableTreeNode(new ImageFile(name, "/p", "-", "JPEG", "-", "-", "-", new ArrayList<String>(), "-")));
		TestSupport.onEdt(() -> {
			// The popup is built directly for the folder. Each item whose action is a
			// FolderCommandAction is clicked, which includes the command this script registered.
			RootPopup popup = new RootPopup(ImageTree.getInstance(), folder);
			for (Component c : popup.getComponents())
				if (c instanceof javax.swing.JMenuItem && ((javax.swing.JMenuItem) c).getAction() instanceof FolderCommandAction)
					((javax.swing.JMenuItem) c).doClick();
			return null;
		});
		// Expected value: the folder's two item names joined by a comma, then the command key
		// 'List' and the option 'folder'.
		assertEquals("a.jpg,b.jpg List folder", waitFor(() -> JSInterface.getMap().get("listed")));
		// the hook registered by the script hears JSInterface's onPainterChanged event
		JSInterface.setPainter(null, "none");
		// String.valueOf turns a missing entry into "null", so a failure shows in the assertion
		// message instead of as a NullPointerException.
		assertEquals("none true", String.valueOf(JSInterface.getMap().get("painter")));
	}

	@Test
	void painterSetByScriptIsDrawnOnThePanelImage() throws Exception {
		// The painter fills a 10×10 square at props.x, props.y, which the assertions below expect
		// to be the image's top-left corner on the panel.
		applySettings("rhino", "setPainter(function(g, image, original, props){\n"
				+ "  g.setColor(java.awt.Color.GREEN); g.fillRect(props.x, props.y, 10, 10); }, 'green');");
		showRedImage();
		BufferedImage shot = paintUntil(Color.GREEN, 400);
		// firstPixel scans rows top down and left to right, so it returns the square's top-left
		// pixel.
		Point green = firstPixel(shot, Color.GREEN);
		assertNotNull(green, "no painted pixel");
		// the painter's square sits in the image's top-left corner: red follows it on its row
		assertTrue(near(new Color(shot.getRGB(green.x + 12, green.y)), Color.RED));
		// One pixel left of the square lies outside the image, so it must not be red.
		assertFalse(near(new Color(shot.getRGB(green.x - 1, green.y)), Color.RED));
	}

	@Test
	void graalImagePainterQueriesOncePerImageAndDrawsItsCanvas() throws Exception {
		JSInterface.getMap().clear();
		// The script counts runs of the JSImagePainter's function in an AtomicInteger kept in the
		// map; the function returns a canvas whose top half is blue.
		applySettings("graal", "var queries = new java.util.concurrent.atomic.AtomicInteger(); getMap().put('queries', queries);\n"
				+ "setPainter(new JSImagePainter(function(img) { queries.incrementAndGet();\n"
				+ "  var c = new PGCanvas(img); var g = c.getGraphics(); g.setColor(java.awt.Color.BLUE);\n"
				+ "  g.fillRect(0, 0, img.getWidth(), img.getHeight() / 2); g.dispose(); return c.getImage(); }), 'blue');");
		showRedImage();
		paintUntil(Color.BLUE, 400);
		// Read only after the first paint shows blue, so the query has run at least once and the
		// baseline is settled.
		int queries = ((Number) JSInterface.getMap().get("queries")).intValue();
		// at a new size the painter draws again
		BufferedImage shot = paintUntil(Color.BLUE, 420);
		Point blue = firstPixel(shot, Color.BLUE);
		assertNotNull(blue);
		// the top half is the canvas' blue, the bottom half still the image's red
		assertTrue(near(new Color(shot.getRGB(blue.x, blue.y + 75)), Color.RED));
		// painting the same image again reuses the query's result
		assertEquals(queries, ((Number) JSInterface.getMap().get("queries")).intValue());
	}

	@Test
	void graalCommandCallingGetNodesFinishesWhileThePainterIsSet() throws Exception {
		JSInterface.getMap().clear();
		// The painter draws an 80×40 magenta box 10 px into the image. The 'Count' command, under
		// 'Scripts', marks 'started', sleeps 500 ms, then stores the length of getNodes.
		applySettings("graal", "setPainter(function(g, image, original, props){\n"
				+ "  g.setColor(java.awt.Color.MAGENTA); g.fillRect(props.x + 10, props.y + 10, 80, 40); }, 'box');\n"
				+ "addMenuCommand('Count', function(items, key, option){ getMap().put('started', 1);\n"
				+ "  java.lang.Thread.sleep(500); getMap().put('nodes', getNodes().length); }, 'Scripts');");
		showRedImage();
		// The item is looked up by text in every menu of the main frame's menu bar. The walk runs
		// on the event thread, and waitFor retries it while it returns null.
		JMenuItem count = waitFor(() -> TestSupport.onEdt(() -> {
			JMenuBar bar = BelvaBex.mainFrame.getJMenuBar();
			for (int m = 0; m < bar.getMenuCount(); m++)
				for (int i = 0; bar.getMenu(m) != null && i < bar.getMenu(m).getItemCount(); i++)
					if (bar.getMenu(m).getItem(i) != null && "Count".equals(bar.getMenu(m).getItem(i).getText()))
						return bar.getMenu(m).getItem(i);
			return null;
		}));
		// Queued rather than run through onEdt, so the test thread stays free to queue a repaint
		// while the command sleeps.
		EventQueue.invokeLater(count::doClick);
		// Waiting for 'started' places the repaint below inside the command's 500 ms sleep.
		waitFor(() -> JSInterface.getMap().get("started"));
		// the panel repaints while the command holds the script lock
		EventQueue.invokeLater(() -> ImagePanel.getInstance().paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).createGraphics()));
		// 'nodes' is written only when the command finishes, so a command that never ends makes
		// waitFor fail after its 20 seconds.
		assertNotNull(waitFor(() -> JSInterface.getMap().get("nodes")));
		assertNotNull(paintUntil(Color.MAGENTA, 400));
	}

	@Test
	void graalReloadAndResetWaitForTheCallHoldingTheLock() throws Exception {
		TestSupport.startProgram();
		// Built directly, so this test touches only this engine and not BelvaBex.scriptEngine.
		GraalScriptEngine engine = new GraalScriptEngine();
		engine.initialize("function f(){ return 'old'; }", new ArrayList<String>());
		// Two steps run on a second thread: a reload whose f returns 'new', then clear. seen holds
		// what f must still return while each step waits: 'old' before the reload, 'new' before
		// the clear.
		Runnable[] steps = { () -> engine.initialize("function f(){ return 'new'; }", new ArrayList<String>()), engine::clear };
		String[] seen = { "old", "new" };
		for (int i = 0; i < steps.length; i++) {
			Thread other = new Thread(steps[i]);
			// Holding ExecutionLock.lock makes any step that needs the lock wait here.
			synchronized (ExecutionLock.lock) {
				other.start();
				// BLOCKED means the step waits for a monitor. TERMINATED also ends the wait, so a
				// step that never blocks is caught by the assertion below.
				waitFor(() -> other.getState() == Thread.State.BLOCKED || other.getState() == Thread.State.TERMINATED ? true : null);
				// a call under the lock still finds the script it started with
				assertEquals(seen[i], engine.callFunction("f"));
			}
			// Joined after the lock is released, so the reload has finished before clear starts
			// and f returns 'new' in the second round.
			other.join();
		}
	}

	@Test
	void timerRunsOnce() throws Exception {
		JSInterface.getMap().clear();
		// The timer is scheduled once with a 20 ms delay.
		applySettings("rhino", "var ticks = new java.util.concurrent.atomic.AtomicInteger(); getMap().put('ticks', ticks);\n"
				+ "new Timer().schedule(function(){ ticks.incrementAndGet(); }, 20);");
		// 600 ms is many times the 20 ms delay, so any repeated run would show up as more than one
		// tick.
		Thread.sleep(600);
		assertEquals(1, ((Number) JSInterface.getMap().get("ticks")).intValue());
	}

	@ParameterizedTest
	@ValueSource(strings = { "rhino", "graal" })
	void syntaxErrorReachesTheErrorDialogAndKeepsTheBuiltIns(String engine) throws Exception {
		JSInterface.getMap().clear();
		// An init script that fails to parse.
		applySettings(engine, "function broken( {");
		// The error dialog is recognised by its first content component: a JOptionPane whose
		// message starts with "Error running init script".
		JDialog error = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane
						&& String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()).startsWith("Error running init script"))
					return (JDialog) w;
			return null;
		});
		// Disposed on the event thread so the open dialog cannot disturb later window searches.
		TestSupport.onEdt(() -> { error.dispose(); return null; });
		// Binds the name v to "kept" and runs a script that uses getMap; the assertion shows the
		// built-ins still work after the failed init.
		BelvaBex.evaluateExpression(new String[] { "v" }, new String[] { "kept" }, "getMap().put('after', v)");
		assertEquals("kept", String.valueOf(JSInterface.getMap().get("after")));
	}

	@Test
	void execExifToolReturnsTagLines() throws Exception {
		// An empty init script loads Rhino with only the built-ins.
		applySettings("rhino", "");
		File photo = TestSupport.jpeg(Files.createTempDirectory("scr").toFile(), "m.jpg", 32, 24, Color.GRAY);
		// Writes the Model tag into the JPEG in place.
		TestSupport.exiftool("-Model=ScriptCam", photo.getPath());
		Object line = BelvaBex.evaluateExpression(new String[] { "f" }, new String[] { photo.getPath() },
				"'' + execExifTool(['-s2', '-Model', f])[0]");
		assertEquals("Model: ScriptCam", String.valueOf(line));
	}

	@Test
	void xzCompressThenDecompressRoundTrips() throws Exception {
		File dir = Files.createTempDirectory("xz").toFile();
		// 50,000 bytes with a varied, repeatable pattern: i=1 gives 31, i=9 gives 279 % 251 = 28.
		byte[] data = new byte[50000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31 % 251);
		Files.write(new File(dir, "d.bin").toPath(), data);
		// The assertions below expect the compressed output as d.bin.xz next to the input.
		assertTrue(JSInterface.xzCompress(dir.getPath(), "d.bin"));
		// the output exists, so it is not overwritten
		assertFalse(JSInterface.xzDecompress(dir.getPath(), "d.bin.xz"));
		// Removing the input lets decompression write d.bin again.
		assertTrue(new File(dir, "d.bin").delete());
		assertTrue(JSInterface.xzDecompress(dir.getPath(), "d.bin.xz"));
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "d.bin").toPath()));
	}

	private static void showRedImage() throws Exception {
		TestSupport.onEdt(() -> {
			// A solid 200×100 red image, so any colour other than red comes from the painter or
			// lies outside the image.
			BufferedImage red = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = red.createGraphics();
			g.setColor(Color.RED);
			g.fillRect(0, 0, 200, 100);
			g.dispose();
			ImagePanel.getInstance().showImage(red, false, false, null);
			return null;
		});
	}

	/** Paints the panel at width x 300 until the painter's colour shows, which it draws off the event thread. */
	private static BufferedImage paintUntil(Color color, int width) throws Exception {
		// Each attempt repaints at the given width and keeps the shot only when the colour appears
		// in it.
		return waitFor(() -> {
			BufferedImage shot = paintPanel(width);
			return firstPixel(shot, color) != null ? shot : null;
		});
	}

	/**
	 * The panel is given width×300 before painting into an off-screen image of the same size, so
	 * the result does not depend on the window on screen.
	 */
	private static BufferedImage paintPanel(int width) throws Exception {
		return TestSupport.onEdt(() -> {
			ImagePanel panel = ImagePanel.getInstance();
			panel.setSize(width, 300);
			BufferedImage shot = new BufferedImage(width, 300, BufferedImage.TYPE_INT_RGB);
			Graphics2D sg = shot.createGraphics();
			panel.paint(sg);
			sg.dispose();
			return shot;
		});
	}

	/**
	 * A small x,y pair used only by this test; java.awt.Point is not imported, so this name
	 * resolves here.
	 */
	private static final class Point {
		final int x, y;
		Point(int x, int y) { this.x = x; this.y = y; }
	}

	/**
	 * Row-major scan; returns the first pixel near the colour, or null.
	 */
	private static Point firstPixel(BufferedImage img, Color color) {
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if (near(new Color(img.getRGB(x, y)), color))
					return new Point(x, y);
		return null;
	}

	/**
	 * Each channel must differ by less than 40, so blended pixels still match: (220, 20, 30)
	 * counts as red, since 35, 20 and 30 are all below 40.
	 */
	private static boolean near(Color a, Color b) {
		return Math.abs(a.getRed() - b.getRed()) < 40 && Math.abs(a.getGreen() - b.getGreen()) < 40
				&& Math.abs(a.getBlue() - b.getBlue()) < 40;
	}
}
