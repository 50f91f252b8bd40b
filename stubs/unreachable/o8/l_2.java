// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package o8;

/** Finds the emoji font request. */
public final class l_2 {
    public static x0.q e(Object config) {
        return null;
    }
}
