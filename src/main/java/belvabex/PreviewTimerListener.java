/*
 * When the preview timer fires, asks the button to show its preview if the pointer is still over
 * it, previews are on and no background task is running.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PreviewTimerListener implements ActionListener {
	private ImageButton button;
	
	PreviewTimerListener(ImageButton button) {
		this.button = button;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (button.in && !ImageButton.previewDisabled && !BackgroundTask.isRunning())
			ImageButton.showPreview(button);
	}
}
