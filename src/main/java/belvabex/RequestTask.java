package belvabex;

import javax.swing.JOptionPane;

/**
 * Asks the user for a line of text on the event thread and writes the answer, or null when
 * cancelled, into response[0].
 */
final class RequestTask implements Runnable
{
    /**
     * The caller owns this array and reads response[0] after run has returned.
     */
    private final String[] response;
    private final String message;

    RequestTask(String[] response, String message) {
        this.response = response;
        this.message = message;
    }

    @Override
    public final void run() {
        // Blocks until answered. Cancel or closing the dialog gives null.
        response[0] = JOptionPane.showInputDialog(BelvaBex.mainFrame, message, "JavaScript Request", JOptionPane.QUESTION_MESSAGE);
    }
}
