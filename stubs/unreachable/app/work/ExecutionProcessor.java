// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.work;

/** The work processor whose listeners are told about executed work. */
public class ExecutionProcessor {
    public final Object lock = new Object();
    public final java.util.List<ExecutionListener> executionListeners = new java.util.ArrayList<>();
}
