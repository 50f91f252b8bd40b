// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package listeners;

/** Told the tracked state. */
public interface StateListener {
    void onStateChanged(Object state);
}
