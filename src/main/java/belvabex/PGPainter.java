/*
 * Wraps another Painter and forwards paint calls to it unchanged, adding a name for display.
 */
package belvabex;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class PGPainter implements NameProvider, Painter {

	private final Painter painter;
	private final String name;
	
	public PGPainter(Painter painter, String name) {
		this.painter = painter;
		this.name = name;
	}

	@Override
	public void paint(Graphics2D g, BufferedImage image, BufferedImage original,
			PainterProps props) {
		painter.paint(g, image, original, props);
	}
	
	@Override
	public String getName() {
		// A null name or the text "undefined" gives "P" plus the wrapped painter's hash code, for
		// example "P12345".
		if(name == null || name.equals("undefined"))
			return new StringBuilder("P").append(painter.hashCode()).toString();
		else
			return name;
	}

}
