// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.work;

/** Told when a piece of work has executed. */
public interface ExecutionListener {
    void onExecuted(model.WorkKey key, boolean needsReschedule);
}
