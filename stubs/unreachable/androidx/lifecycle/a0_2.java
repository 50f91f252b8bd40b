// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package androidx.lifecycle;

/** An observer wrapper. */
public class a0_2 {
    public boolean g(t_2 owner) {
        return false;
    }
}
