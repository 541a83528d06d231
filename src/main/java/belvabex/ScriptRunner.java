package belvabex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

/**
 * Runs page scripts on a hidden WebEngine. Each query draws an image on a canvas of the page and
 * calls a script function with the canvas id. Callers block until the JavaFX thread is done.
 */
final class ScriptRunner {

	/** Values sent to the page in one addToArray call. */
	private static final int CHUNK = 65536;
	/**
	 * Seconds a caller waits for the JavaFX thread before await throws IllegalStateException.
	 */
	private static final long TIMEOUT = 120;

	/**
	 * Read only while the page loads. Scripts added after the first load never run.
	 */
	private final ArrayList<String> scripts = new ArrayList<String>();
	private WebEngine engine;

	/**
	 * Adds a script, given as its source or as the path of a file that holds it. Scripts run in
	 * the order they are added, once the page is loaded.
	 */
	final void addScript(String script) {
		scripts.add(script);
	}

	/**
	 * Draws the image on a new canvas with the given id, calls functionName(canvasId), removes the
	 * canvas and returns the function's result.
	 */
	final Object runQuery(final String canvasId, final BufferedImage image, final String functionName) {
		// Makes the id a JS string literal. Backslashes are escaped before quotes, or the
		// backslash added before a quote would be doubled. For example, a'b becomes 'a\'b'.
		final String id = "'" + canvasId.replace("\\", "\\\\").replace("'", "\\'") + "'";
		// Blocks until the page and its scripts are loaded. A failed load throws before anything
		// is drawn.
		loadPage();
		return onFxThread(new Callable<Object>() {
			public Object call() {
				int width = image.getWidth(), height = image.getHeight();
				// The canvas is created before the try, so cleanUp runs only for a canvas that
				// exists.
				engine.executeScript("(function(){var c=document.createElement('canvas');c.id=" + id
						+ ";c.width=" + width + ";c.height=" + height + ";document.body.appendChild(c);})()");
				try {
					// Four values per pixel: a 100x50 image needs 20000. The product is an int and
					// overflows above 536,870,911 pixels.
					engine.executeScript("initArray(" + (width * height * 4) + ")");
					// The canvas wants RGBA bytes; getRGB gives ARGB ints.
					int[] row = new int[width];
					StringBuilder values = new StringBuilder();
					int count = 0;
					for (int y = 0; y < height; y++) {
						image.getRGB(0, y, width, 1, row, 0, width);
						for (int x = 0; x < width; x++) {
							int argb = row[x];
							if (count > 0)
								values.append(',');
							// Sent as R,G,B,A. The unsigned shift keeps alpha in 0..255 where >>
							// would give a negative number. For example, 0xFF102030 sends
							// 16,32,48,255.
							values.append((argb >> 16) & 0xff).append(',').append((argb >> 8) & 0xff).append(',')
									.append(argb & 0xff).append(',').append((argb >>> 24));
							count += 4;
							// Flushes every 65536 values, which is 16384 pixels. Each
							// executeScript call then carries a bounded script text.
							if (count >= CHUNK) {
								engine.executeScript("addToArray(imageArray,[" + values + "])");
								values.setLength(0);
								count = 0;
							}
						}
					}
					// The remainder. An image whose value count is a multiple of CHUNK has none
					// left.
					if (count > 0)
						engine.executeScript("addToArray(imageArray,[" + values + "])");
					engine.executeScript("createImage(" + id + ")");
					// functionName is inserted as script text, not as a quoted string. Its result
					// is returned as executeScript converts it to Java.
					return engine.executeScript(functionName + "(" + id + ")");
				} finally {
					// Runs even when drawing or the function throws, so the canvas is always
					// removed. An exception from cleanUp itself replaces the one in flight.
					engine.executeScript("cleanUp(" + id + ")");
				}
			}
		});
	}

	/**
	 * Loads the empty page once and runs the scripts in it.
	 */
	private synchronized void loadPage() {
		// synchronized, so callers that arrive together still load the page only once.
		if (engine != null)
			return;
		// Platform.runLater needs a started JavaFX runtime, so this must come first.
		Browser.startJavaFX();
		final CountDownLatch loaded = new CountDownLatch(1);
		// Carries the outcome across threads: [0] is the loaded engine, [1] the failure.
		final Object[] result = new Object[2];
		Platform.runLater(new Runnable() {
			public void run() {
				final WebEngine page = new WebEngine();
				page.getLoadWorker().stateProperty().addListener((obs, old, state) -> {
					if (state == Worker.State.SUCCEEDED) {
						// A script that throws counts as a failed load. engine stays null, and the
						// next call loads the page again.
						try {
							for (String script : scripts)
								page.executeScript(sourceOf(script));
							result[0] = page;
						} catch (Throwable e) {
							result[1] = e;
						}
						loaded.countDown();
					} else if (state == Worker.State.FAILED) {
						result[1] = page.getLoadWorker().getException();
						loaded.countDown();
					}
				});
				page.loadContent("<html><body></body></html>");
			}
		});
		await(loaded);
		// A timeout has already thrown inside await, so engine stays null then too.
		if (result[1] != null)
			throw new RuntimeException("Script page failed to load", (Throwable) result[1]);
		engine = (WebEngine) result[0];
	}

	private static String sourceOf(String script) throws IOException {
		File file = new File(script);
		// Text with a newline is always source. A single line that names an existing file is read
		// from it as UTF-8; any other line is taken as source.
		if (script.indexOf('\n') == -1 && file.isFile())
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		return script;
	}

	/**
	 * Must not be called on the JavaFX thread. The task would queue behind the blocked caller, and
	 * the wait would end only at the timeout.
	 */
	private static Object onFxThread(final Callable<Object> task) {
		final Object[] result = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(new Runnable() {
			public void run() {
				try {
					result[0] = task.call();
				} catch (Throwable e) {
					result[1] = e;
				}
				done.countDown();
			}
		});
		await(done);
		// RuntimeExceptions are rethrown as they are. Checked exceptions and Errors are wrapped in
		// a RuntimeException.
		if (result[1] instanceof RuntimeException)
			throw (RuntimeException) result[1];
		if (result[1] != null)
			throw new RuntimeException((Throwable) result[1]);
		return result[0];
	}

	private static void await(CountDownLatch latch) {
		try {
			// A timeout leaves the task queued, and it may still run later.
			if (!latch.await(TIMEOUT, TimeUnit.SECONDS))
				throw new IllegalStateException("JavaFX thread did not answer");
		} catch (InterruptedException e) {
			// Restores the interrupt flag before turning the interrupt into an unchecked
			// exception.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}
}
