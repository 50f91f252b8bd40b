// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package k2;

/** A pair of values. */
public class e_2 {
    public e_2(Object first, Object second) {
    }
}
