// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package e5;

/** A value source. */
public class i_2 {
    public int f() {
        return 0;
    }
}
