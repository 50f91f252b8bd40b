// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package dispatch;

/** A worker's state with its stop reason. */
public class WorkerState {
    public final java.util.concurrent.atomic.AtomicInteger stopReason = new java.util.concurrent.atomic.AtomicInteger();
}
