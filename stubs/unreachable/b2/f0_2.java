// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package b2;

/** Wraps an error as a result. */
public final class f0_2 {
    public static Object c(Throwable error) {
        return null;
    }
}
