// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package r3;

/** A listener holder. */
public class k {
    public Object c;

    public k(Object listener) {
    }
}
