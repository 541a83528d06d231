package belvabex;

import javax.swing.JOptionPane;

/**
 * Asks the user for a line of text on the event thread, then hands the answer, or null when
 * cancelled, to the script's callback.
 */
final class CallbackTask implements Runnable
{
    private final String message;
    private final RequestCallback callback;

    CallbackTask(String message, RequestCallback callback) {
        this.message = message;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Blocks until the dialog closes; showInputDialog returns null on cancel.
        String answer = JOptionPane.showInputDialog(BelvaBex.mainFrame, message, "JavaScript Request", JOptionPane.QUESTION_MESSAGE);
        // A null answer is passed on as it is.
        SwingTask.respond(callback, answer);
    }
}
