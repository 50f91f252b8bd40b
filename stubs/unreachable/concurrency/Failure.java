// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package concurrency;

/** A failed completion. */
public class Failure {
    public Failure(Throwable cause, boolean handled) {
    }
}
