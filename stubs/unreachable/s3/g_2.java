// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package s3;

/** A stub marker. */
public final class g_2 {
    public static int g;
}
