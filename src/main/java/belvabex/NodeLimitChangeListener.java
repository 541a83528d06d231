package belvabex;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Node limit box: enables the limit field only while it is checked.
 */
final class NodeLimitChangeListener implements ChangeListener
{
    private Configuration configuration;

    NodeLimitChangeListener(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        // A checkbox fires ChangeEvents on rollover and press as well as on toggling. The update
        // reads the current state each time, so repeated calls are harmless.
        Configuration.updateNodeLimitField(configuration);
    }
}
