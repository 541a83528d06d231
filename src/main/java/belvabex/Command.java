package belvabex;

/**
 * A script function added as a menu command. It gets the selected items, the name it was added
 * under and its section.
 */
public interface Command
{
    /**
     * key and option let one function serve several menu entries.
     */
    void execute(SelectedItem[] items, String key, String option);
}
