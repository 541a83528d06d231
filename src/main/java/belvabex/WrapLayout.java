/*
 * Computes preferred and minimum sizes for a left-aligned flow layout by simulating how the
 * visible children wrap into rows within an available width. That width comes from the nearest
 * enclosing JScrollPane when there is one, otherwise from the container itself. layoutSize walks
 * the children and starts a new row whenever the next one would overflow, and addRow folds each
 * finished row into the running total. FlowLayout still does the actual placement; only the
 * reported sizes change.
 */
package belvabex;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * FlowLayout whose preferred size wraps the rows to the width of the container, or of the
 * enclosing viewport, so that a scroll pane scrolls vertically only.
 */
public class WrapLayout extends FlowLayout {

	public WrapLayout() {
		super(FlowLayout.LEFT);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		Dimension minimum = layoutSize(target, false);
		// Reports a minimum width one gap plus one pixel narrower than the wrapped rows need.
		minimum.width -= getHgap() + 1;
		return minimum;
	}

	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			Container parent = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
			int targetWidth = parent != null ? parent.getSize().width : target.getSize().width;
			// A container that has not been laid out yet has width 0, so it is treated as
			// unbounded and every child goes on one row instead of one per row.
			if (targetWidth == 0)
				targetWidth = Integer.MAX_VALUE;
			Insets insets = target.getInsets();
			int maxWidth = targetWidth - (insets.left + insets.right + getHgap() * 2);
			if (parent != null)
				maxWidth -= 20; // room for the vertical scroll bar
			Dimension dim = new Dimension(0, 0);
			int rowWidth = 0, rowHeight = 0;
			for (int i = 0; i < target.getComponentCount(); i++) {
				java.awt.Component m = target.getComponent(i);
				if (!m.isVisible())
					continue;
				Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
				// Example: maxWidth 100, hgap 5, children 60 and 50 wide. The second child would
				// make the row 110, so the row closes at 60 and a new one starts at 50. The test
				// leaves out the gap that is added afterwards.
				if (rowWidth + d.width > maxWidth) {
					addRow(dim, rowWidth, rowHeight);
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth != 0)
					rowWidth += getHgap();
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			addRow(dim, rowWidth, rowHeight);
			dim.width += insets.left + insets.right + getHgap() * 2;
			dim.height += insets.top + insets.bottom + getVgap() * 2;
			return dim;
		}
	}

	private void addRow(Dimension dim, int rowWidth, int rowHeight) {
		dim.width = Math.max(dim.width, rowWidth);
		// The vertical gap is added only between rows, never before the first one.
		if (dim.height > 0)
			dim.height += getVgap();
		dim.height += rowHeight;
	}
}
