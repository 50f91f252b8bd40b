// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package k5;

/** A wrapped value. */
public class d_2 {
    public d_2(Object value) {
    }
}
