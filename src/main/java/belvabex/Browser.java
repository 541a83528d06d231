package belvabex;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * Swing component that shows web pages in a JavaFX WebView.
 */
public class Browser extends JFXPanel {

	WebEngine eng;

	/**
	 * Creating the JFXPanel starts JavaFX. The view is made on the JavaFX thread and this
	 * constructor waits for it, so a JavaFX that cannot start throws here and MainPane can fall
	 * back to the system browser.
	 */
	public Browser(String url) throws Exception {
		Platform.setImplicitExit(false);
		final CountDownLatch created = new CountDownLatch(1);
		final Throwable[] error = new Throwable[1];
		Platform.runLater(new Runnable() {
			public void run() {
				try {
					WebView view = new WebView();
					eng = view.getEngine();
					setScene(new Scene(view));
				} catch (Throwable e) {
					error[0] = e;
				}
				created.countDown();
			}
		});
		if (!created.await(30, TimeUnit.SECONDS))
			throw new IllegalStateException("JavaFX did not start");
		if (error[0] instanceof Exception)
			throw (Exception) error[0];
		if (error[0] != null)
			throw (Error) error[0];
		load(url, false);
	}

	/**
	 * Loads the URL on the JavaFX thread, inside a full-window iframe when embedded.
	 */
	public final void load(String url, boolean embedded) {
		Platform.runLater(new BrowserLoadTask(this, embedded, url));
	}
}
