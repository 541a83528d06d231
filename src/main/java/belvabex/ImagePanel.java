package belvabex;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows one image, scaled to fit, with the painter drawn over it. One shared instance is the
 * Image card; the slide show makes its own.
 */
public class ImagePanel extends JPanel {

    /**
     * Created on first use in getInstance under the class lock.
     */
    private static ImagePanel instance = null;

    /** the full-screen slide-show panel, drawn on black */
    private final boolean fullScreen;
    /** the desktop slide show keeps the mouse and takes Ctrl+M and Ctrl+C */
    private final boolean desktop;
    /**
     * The volatile fields are set from any thread and read while painting.
     */
    private volatile BufferedImage image;
    private volatile ImageFile file;
    private volatile boolean fit;
    private volatile boolean slideShow;
    private volatile Painter painter;
    private volatile boolean painterShown = true;
    /** the image last scaled for painting and its scaled copy; used on the event thread only */
    private BufferedImage scaledSource;
    private BufferedImage scaled;
    /** the painter's layer for overlayKey, drawn on a worker thread; used on the event thread only */
    private BufferedImage overlay;
    private List<Object> overlayKey;
    /** what the painter was last asked to draw: image, painter, panel size, fit, slide show and file */
    private volatile List<Object> requestedKey;

    /**
     * slideShow: the full-screen slide-show panel, on black. desktop: the slide show that runs
     * from the desktop.
     */
    public ImagePanel(boolean slideShow, boolean desktop) {
        this.fullScreen = slideShow;
        this.desktop = desktop;
        // fullScreen never changes; slideShow starts from it and showImage may change it.
        this.slideShow = slideShow;
    }

    public static synchronized ImagePanel getInstance() {
        if (instance == null)
            instance = new ImagePanel(false, false);
        return instance;
    }

    /**
     * Shows image (null: nothing) of file. fit scales it to fit the panel; otherwise it is drawn at
     * its own size, centred. slideShow tells the painter the image is shown in a slide show. May be
     * called from any thread.
     */
    public void showImage(BufferedImage image, boolean fit, boolean slideShow, ImageFile file) {
        this.fit = fit;
        this.slideShow = slideShow;
        this.file = file;
        // image is written last, so a thread that reads the new image also sees the fit, slideShow
        // and file set with it.
        this.image = image;
        repaint();
    }

    /**
     * Replaces the shown image and keeps the file.
     */
    public void setImage(BufferedImage image) {
        this.image = image;
        repaint();
    }

    /**
     * The shown image at the size it was loaded.
     */
    public BufferedImage getImage() {
        return image;
    }

    /**
     * Where the image lies on the panel and what it shows, under the names of PainterProps'
     * fields: x, y, width, height, sourceWidth, sourceHeight, fileName, folder. Empty without an
     * image.
     */
    public Map getImageProps() {
        Map<String, Object> props = new HashMap<String, Object>();
        // Read once, since another thread may replace image while the map is built.
        BufferedImage current = image;
        if (current == null)
            return props;
        Rectangle r = imageBounds(current);
        ImageFile currentFile = file;
        props.put("x", r.x);
        props.put("y", r.y);
        props.put("width", r.width);
        props.put("height", r.height);
        props.put("sourceWidth", current.getWidth());
        props.put("sourceHeight", current.getHeight());
        props.put("fileName", currentFile != null ? currentFile.fileName : null);
        props.put("folder", currentFile != null ? currentFile.folder : null);
        return props;
    }

    /**
     * Drops the painter, which scripts set again when they load, and shows the overlay again.
     */
    public void reset() {
        painter = null;
        painterShown = true;
        repaint();
    }

    public void setPainter(Painter painter) {
        this.painter = painter;
        repaint();
    }

    public Painter getPainter() {
        return painter;
    }

    /**
     * Ctrl+M (Cmd+M) in the desktop slide show minimizes its window.
     */
    public void handleKeyM() {
        Window window = SwingUtilities.getWindowAncestor(this);
        if (desktop && window instanceof Frame)
            ((Frame) window).setExtendedState(Frame.ICONIFIED);
    }

    /**
     * Ctrl+C (Cmd+C) copies the shown image, at its loaded size, to the clipboard.
     */
    public void handleKeyC() {
        BufferedImage current = image;
        if (current != null)
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(current), null);
    }

    /**
     * The rectangle the image fills: fitted inside the panel keeping its proportions, or its own
     * size, centred either way.
     */
    private Rectangle imageBounds(BufferedImage current) {
        int width = current.getWidth(), height = current.getHeight();
        if (fit) {
            // scale may exceed 1, so fitted small images are enlarged. A 4000 by 3000 image in an
            // 800 by 600 panel gets 0.2, giving 800 by 600; Math.max keeps a very thin side from
            // rounding to 0.
            double scale = Math.min((double) getWidth() / width, (double) getHeight() / height);
            width = Math.max(1, (int) Math.round(width * scale));
            height = Math.max(1, (int) Math.round(height * scale));
        }
        // Without fit, an image larger than the panel gets negative x or y and is cropped on both
        // sides.
        return new Rectangle((getWidth() - width) / 2, (getHeight() - height) / 2, width, height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (fullScreen) {
            g.setColor(Color.black);
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            super.paintComponent(g);
        }
        BufferedImage current = image;
        // A panel with no size has nothing to scale to; paintLater could not create a layer of
        // that size either.
        if (current == null || getWidth() == 0 || getHeight() == 0)
            return;
        Rectangle r = imageBounds(current);
        // scaled is null only while scaledSource is, and current is never null here, so the check
        // on scaled is never reached then.
        if (current != scaledSource || scaled.getWidth() != r.width || scaled.getHeight() != r.height) {
            scaled = scale(current, r.width, r.height);
            scaledSource = current;
        }
        g.drawImage(scaled, r.x, r.y, null);
        Painter currentPainter = painter;
        if (currentPainter == null || !painterShown)
            return;
        ImageFile currentFile = file;
        // A change in any of these asks for a new overlay. Until the new layer arrives, no overlay
        // is drawn, not even the old one.
        List<Object> key = Arrays.asList(current, currentPainter, getWidth(), getHeight(), fit, slideShow, currentFile);
        if (key.equals(overlayKey)) {
            g.drawImage(overlay, 0, 0, null);
        } else if (!key.equals(requestedKey)) {
            requestedKey = key;
            PainterProps props = new PainterProps();
            // x and y are panel coordinates, because the layer covers the whole panel and is drawn
            // at 0,0.
            props.configure(r.x, r.y, r.width, r.height, false, false, slideShow, false,
                    currentFile != null ? currentFile.fileName : null, currentFile != null ? currentFile.folder : null,
                    current.getWidth(), current.getHeight());
            paintLater(key, currentPainter, scaled, current, props);
        }
    }

    /**
     * Has the painter draw on a clear layer the size of the panel on a worker thread, so that the
     * event thread never waits for the script lock, then repaints with the layer if it is still
     * the one asked for.
     */
    private void paintLater(List<Object> key, Painter currentPainter, BufferedImage image, BufferedImage original, PainterProps props) {
        // The layer takes the panel size at the time of the request.
        BufferedImage layer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Thread worker = new Thread("Image Painter") {
            @Override
            public void run() {
                Graphics2D g2 = layer.createGraphics();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                try {
                    // script painters run under the shared lock in exclusive mode, as other script code
                    ExecutionLock.runExclusive(() -> {
                        // Compared by identity: any later request replaces requestedKey, so a job
                        // already out of date skips the painter.
                        if (key == requestedKey)
                            currentPainter.paint(g2, image, original, props);
                    });
                } catch (RuntimeException e) {
                    // A failing painter is only logged; what it drew so far is still used as the
                    // overlay.
                    e.printStackTrace();
                } finally {
                    g2.dispose();
                }
                SwingUtilities.invokeLater(() -> {
                    // Checked again on the event thread, because a request made while the painter
                    // ran makes this layer out of date.
                    if (key == requestedKey) {
                        overlay = layer;
                        overlayKey = key;
                        repaint();
                    }
                });
            }
        };
        // A daemon, so a painter still waiting for the lock cannot keep the application from
        // exiting.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Scales in halving steps, so large reductions stay smooth.
     */
    private static BufferedImage scale(BufferedImage source, int width, int height) {
        // At the target size, the source itself is returned without a copy.
        if (source.getWidth() == width && source.getHeight() == height)
            return source;
        int type = source.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage current = source;
        int w = source.getWidth(), h = source.getHeight();
        do {
            // Each step halves but never goes below the target. 4000 by 3000 down to 500 by 375
            // takes three steps: 2000 by 1500, 1000 by 750, 500 by 375. An enlargement reaches the
            // target in one step.
            w = Math.max(width, w / 2);
            h = Math.max(height, h / 2);
            BufferedImage next = new BufferedImage(w, h, type);
            Graphics2D g = next.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(current, 0, 0, w, h, null);
            g.dispose();
            current = next;
        } while (w != width || h != height);
        return current;
    }

    /**
     * An image on the clipboard.
     */
    private static final class ImageSelection implements Transferable {

        private final Image image;

        ImageSelection(Image image) {
            this.image = image;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{DataFlavor.imageFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor))
                throw new UnsupportedFlavorException(flavor);
            // The image given to the constructor is handed out itself, not a copy.
            return image;
        }
    }
}
