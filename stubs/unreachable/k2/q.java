// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package k2;

/** Holds the work info mapper. */
public final class q {
    public static b3.t_2 z;
}
