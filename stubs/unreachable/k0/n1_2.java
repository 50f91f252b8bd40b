// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package k0;

/** The insets implementation. */
public class n1_2 {
    public boolean n() {
        return false;
    }
}
