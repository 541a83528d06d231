/*
 * Keeps the list passed to setItems as is, without copying it, and keeps the selection apart from
 * the items.
 */
package belvabex;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * Combo box model whose whole item list is replaced at once.
 */
public class FastComboBoxModel extends AbstractListModel<String> implements ComboBoxModel<String> {

	private List<String> items = new ArrayList<String>();
	private Object selected;

	public void setItems(List<String> newItems) {
		items = newItems;
		// Math.max keeps the range 0 to 0 for an empty list, where size minus one would be -1.
		fireContentsChanged(this, 0, Math.max(0, items.size() - 1));
	}

	@Override
	public void setSelectedItem(Object item) {
		selected = item;
		// The -1, -1 range signals that the selection changed, not the items.
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public Object getSelectedItem() {
		return selected;
	}

	@Override
	public int getSize() {
		return items.size();
	}

	@Override
	public String getElementAt(int index) {
		return items.get(index);
	}
}
