package belvabex;

/**
 * The output of an external command, one line per element; error output is included in order.
 */
public final class CommandResult {

    /**
     * The field is final, but the array's elements can still be changed.
     */
    public final String[] response;

    CommandResult(String[] response) {
        this.response = response;
    }
}
