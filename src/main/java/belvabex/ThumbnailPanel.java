package belvabex;

import com.mortennobel.imagescaling.ResampleOp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The Thumb card: one ImageButton per child of the selected folder node. ThumbnailWorker threads
 * take the buttons from thumbQueue and load their thumbnails, from BelvaBex.imageCache, from the
 * disk cache under BelvaBex.cacheDir or from the image itself. All methods except loadThumbnail,
 * clearImages, setThreadCount and the painter setters run on the event thread.
 */
public final class ThumbnailPanel extends JPanel {

	/** longest side of a thumbnail */
	private static final int THUMB_SIZE = 150;
	/**
	 * Created by the first getInstance call; the constructor starts the workers.
	 */
	private static ThumbnailPanel instance;

	/**
	 * ImageButtons waiting for a worker. The queue has no bound, so offer never fails.
	 */
	final BlockingQueue<Object> thumbQueue = new LinkedBlockingQueue<Object>();
	/** set when memory ran out; the workers then stop loading until the next load() */
	volatile boolean lowMem;
	final JScrollPane scrollPane;
	volatile Painter painter;
	volatile Painter previewPainter;

	private final JPanel grid;
	private final ArrayList<ImageButton> buttons = new ArrayList<ImageButton>();
	private final HashMap<DefaultMutableTreeNode, ImageButton> nodeButtons = new HashMap<DefaultMutableTreeNode, ImageButton>();
	private final ArrayList<ThumbnailWorker> workers = new ArrayList<ThumbnailWorker>();
	/** the folder node shown, null when the panel is empty */
	private DefaultMutableTreeNode folder;
	/** true when the node-limit question was answered No */
	private boolean skipThumbnails;
	/** the "Dynamically Load/Unload" setting the workers were started with */
	private volatile boolean dynamic;
	/** the button a Shift-click range starts from */
	private ImageButton anchor;

	private ThumbnailPanel() {
		super(new BorderLayout());
		grid = new JPanel(new WrapLayout());
		scrollPane = new JScrollPane(grid, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Each scroll step is a quarter thumbnail: 150 / 4 = 37 pixels.
		scrollPane.getVerticalScrollBar().setUnitIncrement(THUMB_SIZE / 4);
		add(scrollPane, BorderLayout.CENTER);
		// Four workers to begin with. load restarts them with the same count when the dynamic
		// setting has changed.
		setThreadCount(4);
	}

	public static synchronized ThumbnailPanel getInstance() {
		if (instance == null)
			instance = new ThumbnailPanel();
		return instance;
	}

	/**
	 * Shows a button per node. Above the node limit the user is asked first, and on No the buttons
	 * show names only. The button of last, the image viewed before, is selected and scrolled to.
	 */
	public void load(ArrayList<DefaultMutableTreeNode> nodes, DefaultMutableTreeNode folder, ImageFile last) {
		// false keeps the in-memory thumbnails, so a folder shown again reuses them.
		clear(false);
		this.folder = folder;
		// Each new folder tries again after a low-memory stop.
		lowMem = false;
		AppPrefs prefs = AppPrefs.getInstance();
		// Must run before the buttons are added, because addButton reads dynamic, and
		// setThreadCount sets it.
		if (prefs.isDynamicLoad() != dynamic)
			setThreadCount(workers.size());
		// Only ImageFile nodes count. With a limit of 500, a folder of 501 images asks the
		// question.
		int images = 0;
		for (DefaultMutableTreeNode node : nodes)
			if (node.getUserObject() instanceof ImageFile)
				images++;
		// Asked only when the limit is on and exceeded. Anything but Yes, closing the dialog
		// included, shows names only.
		skipThumbnails = prefs.isNodeLimitEnabled() && images > prefs.getNodeLimit()
				&& JOptionPane.showConfirmDialog(BelvaBex.mainFrame,
						MessageFormat.format("This folder holds {0} images. Show their thumbnails?", images),
						"Thumbnails", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION;
		ImageButton lastButton = null;
		for (DefaultMutableTreeNode node : nodes) {
			ImageButton button = addButton(node, buttons.size());
			// Compared with ImageFile.equals, so the same identity counts as a match.
			if (last != null && last.equals(button.data))
				lastButton = button;
		}
		// laid out at once, so the dynamic load sees the buttons' real bounds
		scrollPane.validate();
		if (lastButton != null) {
			select(lastButton, false, false);
			grid.scrollRectToVisible(lastButton.getBounds());
		} else {
			// Without a previous image, the view starts at the top rather than where the old
			// folder was scrolled.
			scrollPane.getViewport().setViewPosition(new Point(0, 0));
		}
		// After scrolling, so the dynamic load queues the buttons of the final view.
		queueVisible();
		grid.repaint();
	}

	/**
	 * Adds the button of a node just inserted under the folder shown, after the button of its
	 * nearest previous sibling. Callable from any thread.
	 */
	public void addThumbnail(final DefaultMutableTreeNode parent, final DefaultMutableTreeNode child) {
		// Posts itself to the event thread with the same arguments.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					addThumbnail(parent, child);
				}
			});
			return;
		}
		// Skipped when another folder is shown, when the child has moved away, or when it already
		// has a button.
		if (parent != folder || child.getParent() != parent || nodeButtons.containsKey(child))
			return;
		// Stays 0 when no earlier sibling has a button, so the new button goes first.
		int index = 0;
		for (DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent.getChildBefore(child); node != null;
				node = (DefaultMutableTreeNode) parent.getChildBefore(node)) {
			ImageButton previous = nodeButtons.get(node);
			if (previous != null) {
				// If the nearest sibling with a button sits at index 4, the new button goes to 5.
				index = buttons.indexOf(previous) + 1;
				break;
			}
		}
		addButton(child, index);
		scrollPane.validate();
		queueVisible();
		grid.repaint();
	}

	private ImageButton addButton(DefaultMutableTreeNode node, int index) {
		ImageButton button = new ImageButton(this, node, THUMB_SIZE);
		// buttons, nodeButtons and grid must stay in step; select and removeButton rely on that.
		buttons.add(index, button);
		nodeButtons.put(node, button);
		grid.add(button, index);
		// Nodes without data (folders) never load a thumbnail. With the dynamic load the
		// viewport's changes reach the button, and otherwise it is queued at once.
		if (button.data != null && !skipThumbnails) {
			if (dynamic) {
				scrollPane.getViewport().addChangeListener(button);
			} else {
				button.queued = true;
				thumbQueue.offer(button);
			}
		}
		return button;
	}

	/**
	 * With the dynamic load, queues the buttons now inside the view.
	 */
	private void queueVisible() {
		// stateChanged(null) gives every button the same check a scroll would.
		if (dynamic)
			for (ImageButton button : buttons)
				button.stateChanged(null);
	}

	/**
	 * Removes every button; with clearCache the in-memory thumbnails are dropped too.
	 */
	public void clear(boolean clearCache) {
		// First, so workers take no more buttons of the old folder. A worker already loading one
		// may still finish it.
		thumbQueue.clear();
		JViewport viewport = scrollPane.getViewport();
		// Old buttons stop hearing the viewport.
		for (ImageButton button : buttons)
			viewport.removeChangeListener(button);
		buttons.clear();
		nodeButtons.clear();
		anchor = null;
		folder = null;
		grid.removeAll();
		grid.revalidate();
		grid.repaint();
		if (clearCache) {
			// The workers read and write this map, so it is always locked.
			synchronized (BelvaBex.imageCache) {
				BelvaBex.imageCache.clear();
			}
		}
	}

	/**
	 * Low memory: drops the in-memory thumbnails and the icons of the buttons out of view. With the
	 * dynamic load those buttons load again once they scroll back into view.
	 */
	void clearImages() {
		// Called on the worker that ran out of memory. The cache is cleared at once; buttons are
		// only touched on the event thread.
		synchronized (BelvaBex.imageCache) {
			BelvaBex.imageCache.clear();
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JViewport viewport = scrollPane.getViewport();
				Rectangle view = viewport.getViewRect();
				for (ImageButton button : buttons) {
					// Buttons still in view keep their icons, and so do buttons with no data or no
					// icon.
					if (button.data == null || button.getIcon() == null || view.intersects(button.getBounds()))
						continue;
					button.setIcon(null);
					button.setText(button.data.fileName);
					// With queued false the button can be queued again. Removing the listener
					// before adding it keeps it registered only once.
					button.queued = false;
					if (dynamic) {
						viewport.removeChangeListener(button);
						viewport.addChangeListener(button);
					}
				}
			}
		});
	}

	/**
	 * Loads the thumbnail of one button and sets it on the event thread. Runs on a worker thread.
	 * A file that cannot be read keeps its name as the button text.
	 */
	void loadThumbnail(ImageButton button) {
		ImageFile data = button.data;
		// Cache key is the file path. Folder "/photos" with "a.jpg" gives "/photos/a.jpg".
		String key = new File(data.folder, data.fileName).getPath();
		BufferedImage thumb;
		synchronized (BelvaBex.imageCache) {
			thumb = (BufferedImage) BelvaBex.imageCache.get(key);
		}
		if (thumb == null) {
			try {
				boolean useCache = AppPrefs.getInstance().isUseCache();
				// The disk cache holds the scaled image without the painter, which is drawn anew
				// each time.
				BufferedImage image = useCache ? ImageCache.loadCachedImage(data.folder, data.fileName) : null;
				if (image == null) {
					BufferedImage source = ImageTree.loadImage(data, new Dimension(THUMB_SIZE, THUMB_SIZE));
					// Unreadable file: nothing is cached and the button keeps its name.
					if (source == null)
						return;
					image = scale(source, THUMB_SIZE);
					if (useCache)
						ImageCache.saveCachedImage(data.folder, data.fileName, image);
				}
				// The memory cache keeps the painted result, so setPainter must clear it.
				thumb = paintOver(image, image, painter, true, button);
			} catch (OutOfMemoryError e) {
				// The workers stop until the next load.
				lowMem = true;
				clearImages();
				StatusBar.getInstance().show("Low Memory", 10000, false);
				return;
			} catch (Exception e) {
				return;
			}
			synchronized (BelvaBex.imageCache) {
				BelvaBex.imageCache.put(key, thumb);
			}
		}
		// The icon is set on the event thread.
		SwingUtilities.invokeLater(new ThumbnailIconSetter(button, thumb));
	}

	/**
	 * Fits the image inside size x size (never enlarged) on a white RGB background.
	 */
	static BufferedImage scale(BufferedImage image, int size) {
		// A 4000x3000 image at 150 gets min(0.0375, 0.05) = 0.0375, giving 150x113. A 100x80 image
		// gives ratio 1 and stays as it is.
		double ratio = Math.min(1d, Math.min((double) size / image.getWidth(), (double) size / image.getHeight()));
		// At least 1: a 10000x10 panorama gives 150x1, not 150x0.
		int width = Math.max(1, (int) Math.round(image.getWidth() * ratio));
		int height = Math.max(1, (int) Math.round(image.getHeight() * ratio));
		BufferedImage scaled = image;
		// ResampleOp needs at least 3 pixels a side
		if (ratio < 1d && width >= 3 && height >= 3)
			scaled = new ResampleOp(width, height).filter(image, null);
		// The white background shows through transparent pixels. TYPE_INT_RGB stores no alpha.
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		// Also does the scaling when ResampleOp was skipped.
		g.drawImage(scaled, 0, 0, width, height, null);
		g.dispose();
		return out;
	}

	/**
	 * Returns a copy of image with the painter drawn over it, or image itself without a painter.
	 * A painter that fails leaves the image as it was.
	 */
	BufferedImage paintOver(BufferedImage image, BufferedImage original, Painter painter, boolean thumbnail, ImageButton button) {
		// Without a painter no copy is made; the caller gets the same object.
		if (painter == null)
			return image;
		// A copy, so the image passed in is never drawn on.
		BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		PainterProps props = new PainterProps();
		props.configure(0, 0, copy.getWidth(), copy.getHeight(), thumbnail, !thumbnail, false, false,
				button.data.fileName, button.data.folder, original.getWidth(), original.getHeight());
		try {
			// Script code runs under the execution lock, like other script entry points.
			ExecutionLock.runExclusive(() -> painter.paint(g, copy, original, props));
		} catch (RuntimeException e) {
			e.printStackTrace();
			return image;
		} finally {
			g.dispose();
		}
		return copy;
	}

	/**
	 * Restarts the thumbnail workers with the given count.
	 */
	public synchronized void setThreadCount(int count) {
		for (ThumbnailWorker worker : workers) {
			worker.stopRunning();
			worker.interrupt();
		}
		workers.clear();
		// Read here, so dynamic always matches the running workers.
		dynamic = AppPrefs.getInstance().isDynamicLoad();
		for (int i = 0; i < count; i++) {
			ThumbnailWorker worker = new ThumbnailWorker(this, "Thumbnail Worker " + i, i);
			// Daemon threads, so they do not keep the program from exiting.
			worker.setDaemon(true);
			worker.start();
			workers.add(worker);
		}
	}

	/**
	 * Sets the painter drawn over the thumbnails and reloads the thumbnails shown.
	 */
	public void setPainter(Painter painter) {
		// Thumbnails are cached with the old painter applied, so the cache is cleared and every
		// icon is reloaded.
		this.painter = painter;
		synchronized (BelvaBex.imageCache) {
			BelvaBex.imageCache.clear();
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JViewport viewport = scrollPane.getViewport();
				for (ImageButton button : buttons) {
					// Buttons with no icon yet will load with the new painter anyway.
					if (button.data == null || button.getIcon() == null)
						continue;
					button.setIcon(null);
					button.setText(button.data.fileName);
					button.queued = false;
					if (dynamic) {
						viewport.removeChangeListener(button);
						viewport.addChangeListener(button);
					} else {
						button.queued = true;
						thumbQueue.offer(button);
					}
				}
				// With the dynamic load, the buttons in view reload at once.
				queueVisible();
			}
		});
	}

	/**
	 * Sets the painter drawn over the rollover previews.
	 */
	public void setPreviewPainter(Painter painter) {
		previewPainter = painter;
	}

	/**
	 * Changes the selection: toggle adds or removes the button (Ctrl), range selects from the last
	 * clicked button to this one (Shift), neither selects the button alone.
	 */
	void select(ImageButton button, boolean toggle, boolean range) {
		// If the anchor has since been removed, Shift acts like a plain click.
		if (range && anchor != null && buttons.contains(anchor)) {
			// Shift alone replaces the selection; Ctrl+Shift adds the range to it.
			if (!toggle)
				clearSelection();
			int from = buttons.indexOf(anchor), to = buttons.indexOf(button);
			for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
				ImageButton b = buttons.get(i);
				// Buttons without data are never selected by a range.
				if (b.data != null) {
					b.selected = true;
					b.repaint();
				}
			}
			// The anchor stays put, so each further Shift-click ranges from the same start.
			return;
		}
		if (toggle) {
			button.selected = !button.selected;
		} else {
			clearSelection();
			button.selected = true;
		}
		button.repaint();
		anchor = button;
	}

	private void clearSelection() {
		for (ImageButton b : buttons) {
			if (b.selected) {
				b.selected = false;
				b.repaint();
			}
		}
	}

	/**
	 * The selected buttons, in panel order.
	 */
	List<ImageButton> getSelection() {
		ArrayList<ImageButton> selection = new ArrayList<ImageButton>();
		for (ImageButton b : buttons)
			if (b.selected)
				selection.add(b);
		return selection;
	}

	DefaultMutableTreeNode getFolder() {
		return folder;
	}

	/**
	 * Takes the button of a deleted file off the panel.
	 */
	void removeButton(ImageButton button) {
		// A button not on the panel is ignored.
		if (!buttons.remove(button))
			return;
		nodeButtons.remove(button.node);
		// Taken off the queue, so no worker loads the deleted file.
		thumbQueue.remove(button);
		scrollPane.getViewport().removeChangeListener(button);
		if (anchor == button)
			anchor = null;
		grid.remove(button);
		grid.revalidate();
		grid.repaint();
	}
}
