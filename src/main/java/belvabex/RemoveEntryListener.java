package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The "-" button of a filter row: removes the row, or clears it when it is the only one.
 */
final class RemoveEntryListener implements ActionListener
{
    private final FilterEntry entry;

    RemoveEntryListener(FilterEntry entry)
    {
        this.entry = entry;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // The entry decides between removing and clearing, so this listener keeps no row state.
        entry.removeEntry();
    }
}
