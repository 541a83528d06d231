package belvabex;

/**
 * A script function registered as a hook under Graal (registerCallback).
 */
public interface Callback
{
    /**
     * Varargs, so a hook may pass any number of arguments, including none.
     */
    void execute(Object... args);
}
