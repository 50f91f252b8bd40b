// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package y6;

/** Reads the error out of a result. */
public final class g_2 {
    public static Throwable a(Object result) {
        return null;
    }
}
