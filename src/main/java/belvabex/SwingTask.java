package belvabex;

import javax.swing.JOptionPane;

/**
 * Shows the message and the script's component in an OK/Cancel dialog on the event thread. After
 * OK the callback gets the target's value, after Cancel null.
 */
final class SwingTask implements Runnable
{
    private final SwingTarget target;
    private final String message;
    private final RequestCallback callback;

    SwingTask(SwingTarget target, String message, RequestCallback callback) {
        this.target = target;
        this.message = message;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Stays null when the dialog is cancelled or closed, so the callback treats closing like
        // Cancel.
        String answer = null;
        if (JOptionPane.showConfirmDialog(BelvaBex.mainFrame, new Object[]{message, target.createComponent()},
                "JavaScript Request", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION)
            answer = target.getValue();
        respond(callback, answer);
    }

    /**
     * Calls the script's callback, under the execution lock in exclusive mode.
     */
    static void respond(RequestCallback callback, String answer) {
        // Without a callback the dialog is only shown and the answer is dropped.
        if (callback == null) return;
        ExecutionLock.runExclusive(() -> callback.execute(answer));
    }
}
