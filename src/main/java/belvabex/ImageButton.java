package belvabex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * One entry of the thumbnail panel: an image (data set) or a sub-folder (data null). As a
 * ChangeListener on the viewport it queues its thumbnail once it scrolls into view.
 */
public class ImageButton extends JButton implements ChangeListener, ActionListener, MouseListener {

	/** delay before the rollover preview shows, in milliseconds */
	private static final int PREVIEW_DELAY = 600;
	/** longest side of the rollover preview */
	private static final int PREVIEW_SIZE = 400;

	/** true while a selection menu is open */
	static volatile boolean popupVisible;
	/**
	 * Set by any mouse press on a button, so a preview still loading does not pop up over what the
	 * click opens; the next pointer entry clears it.
	 */
	static volatile boolean previewDisabled;

	/** the image shown, null for a folder button */
	final ImageFile data;
	/**
	 * The tree node the button stands for; its user object decides whether the button shows an
	 * image or a folder.
	 */
	final DefaultMutableTreeNode node;
	/** true while the pointer is inside the button */
	volatile boolean in;
	/** true while the button waits in the panel's thumbQueue */
	volatile boolean queued;
	boolean selected;

	private final ThumbnailPanel panel;
	private final Timer previewTimer;

	ImageButton(ThumbnailPanel panel, DefaultMutableTreeNode node, int size) {
		this.panel = panel;
		this.node = node;
		this.data = node.getUserObject() instanceof ImageFile ? (ImageFile) node.getUserObject() : null;
		// 12 pixels are added to the thumbnail size on each axis, so size 100 gives a 112 by 112
		// button.
		setPreferredSize(new Dimension(size + 12, size + 12));
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setFocusPainted(false);
		if (data != null) {
			setText(data.fileName);
			setToolTipText(data.fileName);
		} else {
			setIcon(ImageLoader.loadIcon(this, "image.png", ""));
			setText(String.valueOf(node.getUserObject()));
			setToolTipText("<html>" + node.getUserObject() + "<br>Found: " + node.getChildCount());
		}
		previewTimer = new Timer(PREVIEW_DELAY, new PreviewTimerListener(this));
		// Fires once per entry; mouseEntered re-arms it with restart and mouseExited or a press
		// stops it.
		previewTimer.setRepeats(false);
		addActionListener(this);
		addMouseListener(this);
	}

	/**
	 * Loads the rollover preview, with the panel's preview painter drawn over it. Runs on a worker
	 * thread.
	 */
	BufferedImage getPreview() {
		BufferedImage image;
		try {
			image = ImageTree.loadImage(data, new Dimension(PREVIEW_SIZE, PREVIEW_SIZE));
		} catch (IOException e) {
			return null;
		}
		// A file that decodes to nothing gives no preview, as a read error does.
		if (image == null)
			return null;
		return panel.paintOver(ThumbnailPanel.scale(image, PREVIEW_SIZE), image, panel.previewPainter, false, this);
	}

	/**
	 * Starts the preview popup of the button (ImagePreviewTask shows it once loaded).
	 */
	static void showPreview(ImageButton button) {
		// The button may have left the panel while the timer ran; then no preview is started.
		if (button.data != null && button.isShowing())
			new ImagePreviewTask(button).start();
	}

	/**
	 * A plain click. A folder button selects its folder in the tree. The first click on an image
	 * selects it; a click on a selected image selects its node in the tree, which shows the image
	 * in the Image card, and loads its tags.
	 */
	static void handleClick(ImageButton button) {
		if (button.data == null) {
			ImageTree.scrollToNode(button.node);
			return;
		}
		// The first click only selects; opening the image needs a second click on the selected
		// button.
		if (!button.selected) {
			button.panel.select(button, false, false);
			return;
		}
		DefaultMutableTreeNode imageNode = ImageTree.findNode(button.data);
		// The image may no longer be in the tree; then the click does nothing.
		if (imageNode == null)
			return;
		ImageTree.scrollToNode(imageNode);
		new ExifLoadTask(button, BelvaBex.mainFrame).start();
	}

	/**
	 * Queues the thumbnail once the button lies inside the visible part of the viewport.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		// Each check keeps the thumbnail from being queued twice or queued for nothing: a folder,
		// a button already waiting, one that already has its icon, or one removed from the panel.
		if (data == null || queued || getIcon() != null || getParent() == null)
			return;
		if (panel.scrollPane.getViewport().getViewRect().intersects(getBounds())) {
			// Set before offer, so a second scroll event arriving meanwhile does not queue the
			// button again.
			queued = true;
			panel.thumbQueue.offer(this);
		}
	}

	/**
	 * Ctrl-click toggles the button in the selection, Shift-click selects the range from the last
	 * clicked button; a plain click goes to handleClick.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// META_MASK counts as Ctrl, so Cmd-click on macOS toggles as Ctrl-click does.
		boolean ctrl = (e.getModifiers() & (ActionEvent.CTRL_MASK | ActionEvent.META_MASK)) != 0;
		boolean shift = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
		// Folder buttons ignore the modifiers and always act as a plain click.
		if (data != null && (ctrl || shift))
			panel.select(this, ctrl, shift);
		else
			handleClick(this);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (selected) {
			Color color = UIManager.getColor("List.selectionBackground");
			if (color == null)
				color = Color.BLUE;
			// Drawn on a copy, so the colours set here do not carry into later painting with g;
			// the copy is disposed below.
			Graphics2D g2 = (Graphics2D) g.create();
			// Alpha 70 of 255 tints the button lightly over its contents; the frame below uses the
			// full colour.
			g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 70));
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.setColor(color);
			// Three nested one-pixel rectangles form a frame three pixels wide inside the edge.
			for (int i = 0; i < 3; i++)
				g2.drawRect(i, i, getWidth() - 1 - 2 * i, getHeight() - 1 - 2 * i);
			g2.dispose();
		}
	}

	private void showMenu(MouseEvent e) {
		if (data == null)
			return;
		// A menu on an unselected button first makes it the only selection, so the menu acts on
		// it.
		if (!selected)
			panel.select(this, false, false);
		List<ImageButton> buttons = panel.getSelection();
		new MultiImagePopup(buttons, panel.getFolder()).show(this, e.getX(), e.getY());
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Set before the timer stops, so a preview that is already loading is not shown over what
		// the press opens.
		previewDisabled = true;
		previewTimer.stop();
		// Which event is the popup trigger differs by platform, press on some and release on
		// others, so both handlers check it.
		if (e.isPopupTrigger())
			showMenu(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger())
			showMenu(e);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		in = true;
		previewDisabled = false;
		// No preview while a selection menu is open or when rollover previews are turned off.
		if (data != null && !popupVisible && AppPrefs.getInstance().isRolloverEnabled())
			previewTimer.restart();
	}

	@Override
	public void mouseExited(MouseEvent e) {
		in = false;
		previewTimer.stop();
	}
}
