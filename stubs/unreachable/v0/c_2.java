// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package v0;

/** A data store transform. */
public class c_2 implements m7.p_2 {
    public c_2(m7.p_2 transform, Object state, int kind) {
    }
}
