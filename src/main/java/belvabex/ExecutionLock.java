package belvabex;

import java.util.ArrayList;

/**
 * Base of the script engines held in BelvaBex.scriptEngine. RhinoEngine implements it directly;
 * GraalScriptEngine goes through ExclusiveMode.
 */
public abstract class ExecutionLock
{
    /**
     * Shared monitor. Under ExclusiveMode every entry into script code (commands, painters, timers,
     * shortcuts, callbacks) holds it, so that only one thread runs script code at a time.
     */
    public static final Object lock = new Object();

    /**
     * Runs script code, holding the lock when the engine is exclusive (a Graal context is
     * single-threaded).
     */
    public static void runExclusive(Runnable code) {
        // The engine is checked on every call, so replacing BelvaBex.scriptEngine changes whether
        // later calls take the lock. A non-exclusive engine runs the code unlocked on the caller's
        // thread.
        if (BelvaBex.scriptEngine instanceof ExclusiveMode) {
            // Java monitors are reentrant, so script code that calls runExclusive again on the
            // same thread does not deadlock.
            synchronized (lock) {
                code.run();
            }
        } else {
            code.run();
        }
    }

    /**
     * Set once the built-in script functions are defined.
     */
    protected boolean ready;

    /**
     * Drops the compiled scripts.
     */
    public abstract void clear();

    /**
     * Defines the built-in functions, then runs the init script with the engine options.
     */
    public abstract void initialize(String initScript, ArrayList<String> options);

    /**
     * Adds a script function to run after the global function of that name.
     */
    public abstract void addFunctionHook(String name, Object function);

    /**
     * Calls the global script function of that name, then its hooks. Returns the global's result or
     * null.
     */
    public abstract Object callFunction(String name, Object... args);

    /**
     * Binds names to values, then runs the source, compiled once per source text. Returns the
     * result, or "Script Error".
     */
    public abstract Object runCachedScript(String[] names, String[] values, String source);
}
