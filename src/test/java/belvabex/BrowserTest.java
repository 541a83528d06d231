/*
 * Tests that drive the running program's Browser card and JSQueryPainter, each after startProgram.
 * Test pages are written to a temporary folder and opened by file URL. findBrowser locates the
 * Browser in the Swing tree, onFx runs a call on the JavaFX thread and waits for its result, and
 * waitForPage polls a script through onFx until the page answers as expected. The painter tests
 * run a script that counts lit canvas pixels and check both the count and that a failed query
 * doesn't spoil the next one.
 */
package belvabex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Browser card (showBrowser, showMap) and the JavaScript query painter.
 */
class BrowserTest {

	@TempDir
	File tmp;

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.startProgram();
	}

	/**
	 * Writes a minimal page whose title and body both hold the given text, so document.title can
	 * be checked once it loads.
	 */
	private File page(String name, String title) throws Exception {
		File f = new File(tmp, name);
		Files.writeString(f.toPath(), "<html><head><title>" + title + "</title></head><body>" + title + "</body></html>");
		return f;
	}

	/**
	 * Depth-first search that returns the first Browser met, or null; callers run it on the event
	 * thread through onEdt.
	 */
	private static Browser findBrowser(Container c) {
		for (Component k : c.getComponents()) {
			if (k instanceof Browser)
				return (Browser) k;
			if (k instanceof Container) {
				Browser b = findBrowser((Container) k);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * Blocks the test thread for up to 30 seconds. An exception from the call comes back as the
	 * result instead of being thrown, so a caller comparing values just sees a mismatch.
	 */
	private static Object onFx(Callable<Object> call) throws Exception {
		AtomicReference<Object> result = new AtomicReference<Object>();
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				result.set(e);
			}
			done.countDown();
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		return result.get();
	}

	/** Polls the loaded page with the script until it gives the expected value. */
	private static Object waitForPage(Browser browser, String script, Object expected) throws Exception {
		Object value = null;
		// Makes up to 150 tries 100 ms apart, about 15 seconds. The script runs only once the load
		// worker has succeeded; before that the value stays null. The last value is returned so a
		// failing assertion shows what the page gave.
		for (int i = 0; i < 150 && !expected.equals(value); i++) {
			Thread.sleep(100);
			value = onFx(() -> browser.eng.getLoadWorker().getState() == Worker.State.SUCCEEDED
					? browser.eng.executeScript(script) : null);
		}
		return value;
	}

	@Test
	void scriptShowBrowserShowsPageInBrowserCard() throws Exception {
		String url = page("page.html", "BelvaBex Test Page").toURI().toString();
		// The card switch does not happen at once, so the loop below polls for up to 30 seconds.
		JSInterface.showBrowser(url);
		MainPane pane = MainPane.getInstance();
		// Starting JavaFX on the event thread lets later events run before the card is shown.
		for (int i = 0; i < 300 && !"Browser".equals(pane.getCurrentPanelName()); i++)
			Thread.sleep(100);
		assertEquals("Browser", pane.getCurrentPanelName());
		Browser browser = TestSupport.onEdt(() -> findBrowser(pane));
		assertNotNull(browser);
		assertEquals("BelvaBex Test Page", waitForPage(browser, "document.title", "BelvaBex Test Page"));
	}

	@Test
	void showMapKeepsItsImageAsLastViewed() throws Exception {
		String url = page("map.html", "Map").toURI().toString();
		ImageFile data = new ImageFile("x.jpg", tmp.getPath(), "-", "JPEG", "-", "-", "-", new ArrayList<String>(), "-");
		DefaultMutableTreeNode node = new DefaultMutableTreeNode("folder");
		MainPane pane = MainPane.getInstance();
		String card = TestSupport.onEdt(() -> {
			pane.showThumbOrImage(true, node, null);
			pane.showMap(url, data, 48.1, 11.5);
			return pane.getCurrentPanelName();
		});
		assertEquals("Browser", card);
		// The first map loads the page itself; later ones wrap it in an iframe.
		Browser browser = TestSupport.onEdt(() -> findBrowser(pane));
		assertNotNull(browser);
		// The regex accepts any iframe src that ends in map.html, so the absolute file URL
		// matches.
		assertEquals(Boolean.TRUE, waitForPage(browser, "document.title == 'Map' || "
				+ "(document.getElementsByTagName('iframe').length > 0 && /map\\.html$/.test(document.getElementsByTagName('iframe')[0].src))",
				Boolean.TRUE));
		// Asking for the folder again after the map must hand back the very ImageFile that was
		// passed to showMap.
		assertSame(data, TestSupport.onEdt(() -> pane.showThumbOrImage(true, node, null)));
	}

	/** A painter whose function counts the canvas' non-black pixels; a 1-pixel canvas throws. */
	private static JSQueryPainter countingPainter() {
		// The width-1 check lets the script throw on demand. A pixel counts as lit when any of its
		// red, green or blue bytes is non-zero; stepping by 4 skips alpha.
		String script = "function countLit(id){var c=document.getElementById(id);"
				+ "if(c.width==1) throw 'too small';"
				+ "var d=c.getContext('2d').getImageData(0,0,c.width,c.height).data,n=0;"
				+ "for(var i=0;i<d.length;i+=4) if(d[i]||d[i+1]||d[i+2]) n++; return n;}";
		return new JSQueryPainter("countLit", script) {
		};
	}

	/**
	 * The white rectangle starts at (3, 2) in an otherwise black image, so it lights rw*rh pixels;
	 * 10 by 5 gives the 50 expected below.
	 */
	private static BufferedImage blackWithWhiteRect(int w, int h, int rw, int rh) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(3, 2, rw, rh);
		g.dispose();
		return image;
	}

	@Test
	void queryPainterReturnsFunctionResult() throws Exception {
		JSQueryPainter painter = countingPainter();
		assertEquals(50, ((Number) painter.query(blackWithWhiteRect(40, 30, 10, 5))).intValue());
	}

	@Test
	void failedQueryStillRemovesItsCanvas() throws Exception {
		JSQueryPainter painter = countingPainter();
		// A 1 by 1 image reaches the script's throw, which the painter surfaces as a
		// RuntimeException.
		assertThrows(RuntimeException.class, () -> painter.query(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)));
		// A canvas left behind would be found first by its id and give a wrong count.
		assertEquals(12, ((Number) painter.query(blackWithWhiteRect(20, 20, 4, 3))).intValue());
	}
}
