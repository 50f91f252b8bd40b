// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package futures;

/** A future that can be cancelled. */
public class CompletableResult {
    public boolean cancel(boolean mayInterrupt) {
        return false;
    }
}
