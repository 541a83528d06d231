package belvabex;

import java.awt.BorderLayout;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * Swing component that shows web pages in a JavaFX WebView.
 */
public class Browser extends JPanel {

	/** Why JavaFX failed to start. It cannot be started again in the same run. */
	private static Throwable startError;
	/**
	 * Set only after a JFXPanel was made without throwing; it and startError are never both set.
	 */
	private static boolean started;

	WebEngine eng;

	/**
	 * The view is made on the JavaFX thread and this constructor waits for it, so a JavaFX that
	 * cannot start throws here and MainPane can fall back to the system browser.
	 */
	public Browser(String url) throws Exception {
		super(new BorderLayout());
		startJavaFX();
		final JFXPanel panel = new JFXPanel();
		add(panel, BorderLayout.CENTER);
		final CountDownLatch created = new CountDownLatch(1);
		// A one-element array lets the task on the JavaFX thread hand its failure back to this
		// thread.
		final Throwable[] error = new Throwable[1];
		Platform.runLater(new Runnable() {
			public void run() {
				try {
					WebView view = new WebView();
					eng = view.getEngine();
					panel.setScene(new Scene(view));
				} catch (Throwable e) {
					error[0] = e;
				}
				// Counted down even after a failure, so the wait below ends at once instead of
				// timing out.
				created.countDown();
			}
		});
		// A JavaFX thread that never runs the task would otherwise block the caller forever.
		if (!created.await(30, TimeUnit.SECONDS))
			throw new IllegalStateException("JavaFX did not answer");
		if (error[0] instanceof Exception)
			throw (Exception) error[0];
		if (error[0] != null)
			throw (Error) error[0];
		// eng is already set here, since the wait above saw the creation task finish.
		load(url, false);
	}

	/**
	 * Starts JavaFX the way a JFXPanel does, once. After a failed start a new JFXPanel would wait
	 * forever, so later calls throw at once.
	 */
	static synchronized void startJavaFX() {
		if (startError != null)
			throw new IllegalStateException("JavaFX could not start", startError);
		if (started)
			return;
		// Keeps JavaFX running while no JavaFX window is shown.
		Platform.setImplicitExit(false);
		try {
			new JFXPanel();
		} catch (RuntimeException | Error e) {
			startError = e;
			throw e;
		}
		started = true;
	}

	/**
	 * Loads the URL on the JavaFX thread, inside a full-window iframe when embedded.
	 */
	public final void load(String url, boolean embedded) {
		Platform.runLater(new BrowserLoadTask(this, embedded, url));
	}
}
