/*
 * Pairs a display label with an integer key, so that sorting orders by key while toString shows
 * the label.
 */
package belvabex;

/**
 * Puts a text string at a sort key.
 */
public final class LabelledSortKey implements Comparable {

    String label;
    private Integer sortKey;

    public LabelledSortKey(final String label, final Integer sortKey) {
        this.label = label;
        this.sortKey = sortKey;
    }

    @Override
    public final int compareTo(final Object o) {
        // Labels play no part in the order, and both keys must be non-null.
        return this.sortKey.compareTo(((LabelledSortKey) o).sortKey);
    }

    @Override
    public final String toString() {
        return this.label;
    }
}
