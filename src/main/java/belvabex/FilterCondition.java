package belvabex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Condition of a filter row, shown by its label in the condition combo. Text conditions ignore
 * case. Number conditions read the first number of each side ("1/200" counts as 0.005). Date
 * conditions compare the digits of both sides as far as the expected value goes, so "2020" or
 * "2020-01" compare by year or month with "2020:01:02 03:04:05". JAVASCRIPT is evaluated by the
 * script engine, not by test.
 */
public enum FilterCondition
{
    EQUALS("equals"),
    NOT_EQUALS("does not equal"),
    CONTAINS("contains"),
    NOT_CONTAINS("does not contain"),
    STARTS_WITH("starts with"),
    GREATER_THAN("is greater than"),
    LESS_THAN("is less than"),
    AFTER("is after (date)"),
    BEFORE("is before (date)"),
    JAVASCRIPT("JavaScript");

    /**
     * Group 1 is the first number and group 2 an optional divisor after "/". "1/200" reads 0.005,
     * "f/2.8" reads 2.8, and "-1.5 EV" reads -1.5.
     */
    private static final Pattern NUMBER = Pattern.compile("([-+]?(?:\\d+\\.?\\d*|\\.\\d+))(?:\\s*/\\s*(\\d+\\.?\\d*))?");

    private final String label;

    FilterCondition(String label)
    {
        this.label = label;
    }

    /**
     * Tests a tag's value against the filter's value. A missing value (null) counts as empty. A
     * number or date condition on a side without a number or date is false.
     */
    public boolean test(String actual, String expected)
    {
        if (actual == null)
        {
            actual = "";
        }
        switch (this)
        {
            case EQUALS:
                // Only expected is trimmed; actual is compared as it is. expected must not be
                // null.
                return actual.equalsIgnoreCase(expected.trim());
            case NOT_EQUALS:
                return !actual.equalsIgnoreCase(expected.trim());
            case CONTAINS:
                return actual.toLowerCase().contains(expected.trim().toLowerCase());
            case NOT_CONTAINS:
                return !actual.toLowerCase().contains(expected.trim().toLowerCase());
            case STARTS_WITH:
                return actual.toLowerCase().startsWith(expected.trim().toLowerCase());
            case GREATER_THAN:
            case LESS_THAN:
                Double a = toNumber(actual);
                Double e = toNumber(expected);
                if (a == null || e == null)
                {
                    return false;
                }
                return this == GREATER_THAN ? a > e : a < e;
            case AFTER:
            case BEFORE:
                // Only digits are compared. "2020-01" becomes "202001", and "2020:01:02 03:04:05"
                // cut to that length is also "202001", so it is neither after nor before.
                String d = expected.replaceAll("\\D", "");
                String v = actual.replaceAll("\\D", "");
                // An expected value without digits, or an actual value with fewer digits than it,
                // is false for both AFTER and BEFORE.
                if (d.isEmpty() || v.length() < d.length())
                {
                    return false;
                }
                // The strings have equal length and hold only digits, so text order equals numeric
                // order.
                int c = v.substring(0, d.length()).compareTo(d);
                return this == AFTER ? c > 0 : c < 0;
            default:
                // Only JAVASCRIPT gets here.
                throw new IllegalStateException("JavaScript conditions are evaluated by the script engine");
        }
    }

    private static Double toNumber(String s)
    {
        Matcher m = NUMBER.matcher(s);
        if (!m.find())
        {
            return null;
        }
        double n = Double.parseDouble(m.group(1));
        // A zero divisor is ignored, so "1/0" reads 1.
        if (m.group(2) != null && Double.parseDouble(m.group(2)) != 0)
        {
            n /= Double.parseDouble(m.group(2));
        }
        return n;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
