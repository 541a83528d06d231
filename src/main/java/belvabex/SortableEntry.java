/*
 * Orders entries by their integer key alone; the label is carried along but ignored in
 * comparisons.
 */
package belvabex;

public final class SortableEntry implements Comparable {

    Integer sortKey;
    String label;

    public SortableEntry(final String label, final Integer sortKey) {
        this.sortKey = sortKey;
        this.label = label;
    }

    @Override
    public final int compareTo(final Object obj) {
        return sortKey.compareTo(((SortableEntry) obj).sortKey);
    }
}
