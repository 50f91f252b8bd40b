// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package n7;

/** Null checks. */
public final class i_2 {
    public static void e(String name, Object value) {
    }
}
