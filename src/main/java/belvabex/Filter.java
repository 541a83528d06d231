/*
 * Holds one serializable filter rule: a comma-separated tag string, a condition and a value, plus
 * match flags that FilterPanel sets. The split tag array is cached and rebuilt on demand.
 */
package belvabex;

import java.io.Serializable;

public class Filter implements Serializable {
    private static final long serialVersionUID = 1L;

    public String tag;
    // the tag parsed into an array, cached
    private String[] tags;
    public FilterCondition fc;
    public String value;
    public boolean matchAll;
    public boolean andWithPrevFilter;
    public Object jsKey;

    public Filter(String t, FilterCondition op, String v) {
        tag = t;
        fc = op;
        value = v;
        tags = ImageLoader.split(tag, ',');
    }

    /**
     * Splits lazily when the cached array is null.
     */
    public final String[] getTags() {
        if (tags == null) {
            tags = ImageLoader.split(tag, ',');
        }
        return tags;
    }

    @Override
    public String toString() {
        return tag + " " + fc + " " + value;
    }
}
