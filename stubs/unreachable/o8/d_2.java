// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package o8;

/** Reads the generational id of a work spec. */
public final class d_2 {
    public static k2.j d(Object workSpec) {
        return null;
    }
}
