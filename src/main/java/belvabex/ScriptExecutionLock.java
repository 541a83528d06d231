package belvabex;

/**
 * An engine that can run more script text in its global scope (JSInterface.evalJS).
 */
public interface ScriptExecutionLock
{
    /**
     * Runs the code in the shared scope. Script errors reach the caller.
     */
    void evaluateAwtCode(String code);
}
