package belvabex;

import javax.swing.JComponent;

/**
 * Supplies the component shown in a swingRequest dialog and reads the answer from it. Both are
 * called on the event thread.
 */
public interface SwingTarget
{
    /**
     * Built anew for each dialog. The request's message is shown above it.
     */
    JComponent createComponent();

    /**
     * Called after OK; the result goes to the request's callback.
     */
    String getValue();
}
