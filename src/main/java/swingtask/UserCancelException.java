package swingtask;

/**
 * Thrown inside a background task once the user has cancelled it.
 */
public class UserCancelException extends Exception {

    /**
     * The message is fixed; callers tell a cancel apart by this type.
     */
    private static final long serialVersionUID = 1L;

    public UserCancelException() {
        super("Cancelled");
    }
}
