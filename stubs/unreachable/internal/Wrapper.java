// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package internal;

/** Wraps a store. */
public class Wrapper {
    public Object inner;

    public Wrapper(Object inner, helpers.Extension extension) {
    }
}
