package belvabex;

/**
 * Receives the user's answer to a request: the text entered, or null if cancelled.
 */
public interface RequestCallback
{
    /**
     * response is null when the user cancelled. An empty string means OK was pressed with nothing
     * typed.
     */
    void execute(String response);
}
