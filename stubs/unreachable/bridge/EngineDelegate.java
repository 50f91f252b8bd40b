// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package bridge;

/** A bridge mode delegate. */
public class EngineDelegate {
    public Object engine;
}
