// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package metrics;

/** A deferred metrics action chosen by kind. */
public class DeferredAction {
    public DeferredAction(int kind, Object target) {
    }
}
