// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package r0;

/** A data store. */
public interface f_2 {
    z7.g_2 getData();

    Object i(m7.p_2 transform, f7.h_2 continuation);
}
