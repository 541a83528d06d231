package belvabex;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of engines whose context allows one thread at a time. Callers hold ExecutionLock.lock
 * while script code runs. The ExecutionLock API is mapped onto reset, evalScript and
 * evalExpression.
 */
public abstract class ExclusiveMode extends ExecutionLock
{
    /**
     * Set once the built-in functions are defined; callFunction does nothing before.
     */
    protected boolean scriptLoaded;

    /**
     * Functions registered per name with addFunctionHook, run after the global function.
     */
    protected final HashMap<String, ArrayList<Callback>> callbacks = new HashMap<String, ArrayList<Callback>>();

    /**
     * Closes the context and drops the cached sources; evalScript must run before further use.
     */
    public abstract void reset();

    protected abstract void createContext(ArrayList<String> options);

    public abstract void evalScript(String initScript, ArrayList<String> options);

    public abstract Object evalExpression(String[] bindings, String[] values, String code);

    @Override
    public final void clear() {
        reset();
    }

    @Override
    public final void initialize(String initScript, ArrayList<String> options) {
        evalScript(initScript, options);
        // ready copies scriptLoaded as evalScript left it, so initialize marks the engine ready
        // only if the built-in functions were defined.
        ready = scriptLoaded;
    }

    /**
     * The function must be a Callback. The same function is added only once per name.
     */
    @Override
    public final void addFunctionHook(String name, Object function) {
        // The hook map is guarded by the shared lock, the same monitor that runExclusive holds
        // while script code runs.
        synchronized (lock) {
            ArrayList<Callback> list = callbacks.get(name);
            if (list == null) {
                list = new ArrayList<Callback>();
                callbacks.put(name, list);
            }
            // contains uses equals, so a function already listed under this name is not added
            // twice. The cast throws ClassCastException for anything that is not a Callback.
            if (!list.contains(function)) list.add((Callback) function);
        }
    }

    @Override
    public final Object runCachedScript(String[] names, String[] values, String source) {
        return evalExpression(names, values, source);
    }
}
