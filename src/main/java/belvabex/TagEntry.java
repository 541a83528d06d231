package belvabex;

/**
 * One tag name of a tree-build query, as produced by BelvaBex.toTagEntries.
 */
public final class TagEntry
{
    /**
     * The name as given; nothing here trims it or changes its case.
     */
    public final String label;

    public TagEntry(String label)
    {
        this.label = label;
    }
}
