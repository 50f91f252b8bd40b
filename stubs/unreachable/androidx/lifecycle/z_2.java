// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package androidx.lifecycle;

/** An observer bound to a lifecycle owner. */
public class z_2 {
    public z_2(d0_2 liveData, t_2 owner, Object observer) {
    }
}
