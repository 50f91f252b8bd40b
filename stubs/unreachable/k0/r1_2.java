// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package k0;

/** Window insets. */
public class r1_2 {
    public n1_2 a;

    public int d() {
        return 0;
    }
}
