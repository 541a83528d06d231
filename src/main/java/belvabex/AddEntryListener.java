package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The "+" button of a filter row: appends an empty row.
 */
final class AddEntryListener implements ActionListener
{
    private final FilterEntry entry;

    AddEntryListener(FilterEntry entry)
    {
        this.entry = entry;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // The entry appends the row itself; this listener only forwards the click.
        entry.addEntry();
    }
}
