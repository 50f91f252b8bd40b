// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package androidx.lifecycle;

/** A source of d0_2. */
public class c0_2 {
    public Object c;

    public c0_2(m1.u_2 liveData, Object observer) {
    }
}
