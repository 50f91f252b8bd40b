// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package reactive;

/** A task made from a callable. */
public class CallableTask {
    public CallableTask(Object callable) {
    }
}
