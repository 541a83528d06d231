/*
 * Background thread that takes image buttons from the panel's shared thumbQueue and loads a
 * thumbnail for each one without an icon, unless the panel reports low memory. In dynamic-load
 * mode it also unregisters each button from the viewport. It loops until stopRunning clears the
 * flag or take is interrupted.
 */
package belvabex;

final class ThumbnailWorker extends Thread
{
  /**
   * Volatile so a stopRunning call from another thread is seen by the loop; a worker blocked in
   * take only notices after its next button.
   */
  private volatile boolean running;
  private ThumbnailPanel panel;
  private int index;

  public ThumbnailWorker(ThumbnailPanel panel, String name, int index)
  {
    super(name);
    this.panel = panel;
    this.index = index;
  }

  public final void start()
  {
    this.running = true;
    super.start();
  }

  public final void stopRunning()
  {
    this.running = false;
  }

  public final void run() {
    int i = 0;
    // Read once at start; changing the preference later does not affect a running worker.
    boolean preload = !AppPrefs.getInstance().isDynamicLoad();
    while (this.running)
      try {
        ImageButton button = (ImageButton)this.panel.thumbQueue.take();
        if (button.getIcon() == null) {
          if (!this.panel.lowMem) {
            this.panel.loadThumbnail(button);
          }

          // The button was registered as a viewport change listener; once its icon has been
          // handled, that registration is removed.
          if (!preload) {
            this.panel.scrollPane.getViewport().removeChangeListener(
              button);
          }
        }

        // Only the first worker checks memory, on every tenth button. Above 95% of the
        // maximum heap, the cached images are cleared.
        if ((!preload) && (this.index == 0) && 
          (i++ % 10 == 0) && 
          (((double)(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 
          Runtime.getRuntime().maxMemory()) > 0.95D)) {
          this.panel.clearImages();
          StatusBar.getInstance().show("Low Memory", 10000, false);
        }
      }
      catch (InterruptedException e)
      {
        // Interrupting the thread while it waits in take ends the loop.
        this.running = false;
      }
  }
}
