/*
 * Loads a button's preview image in the background and shows it in a popup over the button. The
 * popup is shifted so it stays inside the main frame. It is skipped if the pointer has left,
 * previews are off, or the frame is inactive.
 */
package belvabex;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

final class ImagePreviewTask extends BackgroundTask {

	@Override
	final protected Object doInBackground() {
		return button.getPreview();
	}
	
	final ImageButton button;
	
	ImagePreviewTask(ImageButton button, JFrame... frames) {
		super(frames);
		this.button = button;
	}
	
	/**
	 * On failure no popup appears and nothing is reported.
	 */
	@Override
	protected final void failed(Throwable e) {
	}
	
	@Override
	protected final void done(Object result) {
		BufferedImage img = (BufferedImage) result;
		// Each state is checked again on completion, since the pointer or window may have changed
		// during the load.
		if (img == null || ImageButton.previewDisabled || !button.in
				|| !BelvaBex.mainFrame.isActive() || !button.isShowing())
			return;

		final JPopupMenu popup = new JPopupMenu();
		popup.setLightWeightPopupEnabled(true);

		popup.setLayout(new BorderLayout(3, 3));
		popup.add(new JLabel(new ImageIcon(img)), BorderLayout.CENTER);
		popup.pack();

		int width = popup.getPreferredSize().width;
		int height = popup.getPreferredSize().height;

		final Point loc = SwingUtilities.convertPoint(button, 0, 0,
				BelvaBex.mainFrame);

		int xOffset = 0, yOffset = 0;

		// This shifts the popup left by its overflow. For example, loc.x=700, width=200 and frame
		// width 800 give xOffset=-100.
		if (loc.x + width > BelvaBex.mainFrame.getWidth()) {

			xOffset = 0 - (loc.x + width - BelvaBex.mainFrame.getWidth());

		}
		// The popup is shifted up by the same rule when it would run past the bottom of the frame.
		if (loc.y + height > BelvaBex.mainFrame.getHeight()) {

			yOffset = 0 - (loc.y + height - BelvaBex.mainFrame.getHeight());
		}

		popup.show(button, xOffset, yOffset);
		// forwards presses on the popup to the button and hides it on exit
		popup.addMouseListener(new PopupMouseHandler(this, popup));
	}
	
}
