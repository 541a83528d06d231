package belvabex;

/**
 * A command added with addUserCommand; in the "help" section it goes to the Help menu.
 */
public interface UserCommand extends Command
{
}
