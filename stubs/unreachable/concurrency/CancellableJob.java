// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package concurrency;

/** A job that can be cancelled. */
public class CancellableJob {
    public void cancel(java.util.concurrent.CancellationException cause) {
    }
}
