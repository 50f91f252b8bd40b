// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.worker.bridge;

/** The serial executor whose queue TaskRunnable advances. */
public final class SequentialExecutor {
    public void scheduleNext() {
    }
}
