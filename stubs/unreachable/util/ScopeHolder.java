// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package util;

/** A scope with its message channel. */
public class ScopeHolder {
    public Object channel;
}
