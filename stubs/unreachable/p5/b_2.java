// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package p5;

/** The emoji load callback. */
public class b_2 {
    public void K(Throwable error) {
    }
}
