// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package common;

/** A connection result. */
public class ConnectionOutcome {
    public ConnectionOutcome(int code, Object resolution, String message) {
    }
}
