/*
 * Runnable that shows a loaded thumbnail on its button, setting the text to null and wrapping the
 * image in an icon.
 */
package belvabex;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

final class ThumbnailIconSetter implements Runnable {
  private ImageButton button;
  private BufferedImage image;

  ThumbnailIconSetter(ImageButton button, BufferedImage image) {
    this.button = button; this.image = image;
  }

  public final void run() {
    this.button.setText(null);
    this.button.setIcon(new ImageIcon(this.image));
  }
}
