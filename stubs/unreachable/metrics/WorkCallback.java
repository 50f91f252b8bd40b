// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package metrics;

/** A one-argument callback. */
public interface WorkCallback {
    Object invoke(Object argument);
}
