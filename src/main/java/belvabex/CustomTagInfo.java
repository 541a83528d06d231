package belvabex;

import java.util.ArrayList;

/**
 * One rule of a custom tag (BelvaBex.customTags, filled by scripts): a file whose tags pass the
 * filters gets the value. A value starting with "=" is a script expression over the file's tags.
 */
public class CustomTagInfo
{
    public String value;
    /**
     * Each inner list is one group of filters.
     */
    public ArrayList<ArrayList<Filter>> filters;

    public CustomTagInfo(String value, ArrayList<ArrayList<Filter>> filters)
    {
        this.value = value;
        this.filters = filters;
    }
}
