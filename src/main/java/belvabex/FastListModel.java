/*
 * Keeps the items in an ArrayList; appends fire one interval-added event for the new rows only.
 */
package belvabex;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractListModel;

/**
 * List model that adds and removes many items with one change event each.
 */
public class FastListModel<T> extends AbstractListModel<T> {

	private final ArrayList<T> items = new ArrayList<T>();

	public void addItem(T item) {
		items.add(item);
		fireIntervalAdded(this, items.size() - 1, items.size() - 1);
	}

	public void addItems(T[] newItems) {
		// An empty array would fire an interval that ends before it starts.
		if (newItems.length == 0)
			return;
		int first = items.size();
		items.addAll(Arrays.asList(newItems));
		fireIntervalAdded(this, first, items.size() - 1);
	}

	public void removeItems(Object[] oldItems) {
		// removeAll drops every occurrence of each given item, so removed rows may be scattered;
		// one contents-changed event then covers the whole remaining list.
		if (items.removeAll(Arrays.asList(oldItems)))
			fireContentsChanged(this, 0, Math.max(0, items.size() - 1));
	}

	public T getItem(int index) {
		return items.get(index);
	}

	@Override
	public T getElementAt(int index) {
		return items.get(index);
	}

	@Override
	public int getSize() {
		return items.size();
	}
}
