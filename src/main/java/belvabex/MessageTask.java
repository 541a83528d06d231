package belvabex;

import javax.swing.JOptionPane;

/**
 * Shows a script's message over the main frame; run on the event thread.
 */
final class MessageTask implements Runnable
{
    private final String message;

    MessageTask(String message) {
        this.message = message;
    }

    @Override
    public final void run() {
        // Blocks until the user closes the message. The main frame is its parent for placement.
        JOptionPane.showMessageDialog(BelvaBex.mainFrame, message, "JavaScript Message", JOptionPane.INFORMATION_MESSAGE);
    }
}
