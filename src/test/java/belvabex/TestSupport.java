package belvabex;

import java.awt.EventQueue;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Starts the program once per test run, the way README does, and runs code on the event thread.
 */
final class TestSupport {

	private static boolean started;

	/**
	 * The method is synchronized so concurrent callers start the program only once. started is set
	 * only after main returns, so a main that throws is retried on the next call.
	 */
	static synchronized void startProgram() throws Exception {
		if (!started) {
			BelvaBex.main(new String[0]);
			started = true;
		}
	}

	/**
	 * Checked exceptions are rethrown here. Errors such as failed assertions are not caught and
	 * arrive wrapped in InvocationTargetException. Don't call this from the event thread, where
	 * invokeAndWait throws.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		EventQueue.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/** Waits until the event queue has run everything queued so far. */
	static void flushEdt() throws Exception {
		EventQueue.invokeAndWait(() -> { });
	}

	/** Writes a JPEG of the given size and colour. */
	static File jpeg(File dir, String name, int w, int h, java.awt.Color color) throws Exception {
		dir.mkdirs();
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		File f = new File(dir, name);
		javax.imageio.ImageIO.write(img, "jpg", f);
		return f;
	}

	/** Runs exiftool with the arguments, overwriting the file in place. */
	static void exiftool(String... args) throws Exception {
		String[] cmd = new String[args.length + 2];
		cmd[0] = "exiftool";
		cmd[1] = "-overwrite_original";
		System.arraycopy(args, 0, cmd, 2, args.length);
		// stderr is merged into the output, which is drained before waitFor so a full pipe cannot
		// stall exiftool.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0)
			throw new IllegalStateException("exiftool failed");
	}
}
