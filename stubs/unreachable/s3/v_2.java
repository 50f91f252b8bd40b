// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package s3;

/** Argument checks. */
public final class v_2 {
    public static void a(String message, boolean condition) {
    }
}
