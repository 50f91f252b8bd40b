// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.update;

/** The registry of open service connections. */
public class ConnectionRegistry {
    public Object connections;
}
