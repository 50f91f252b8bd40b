// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package e5;

/** A value with an offset. */
public class b_2 implements d_2 {
    public b_2(int offset, d_2 value) {
    }
}
