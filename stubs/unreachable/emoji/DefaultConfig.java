// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package emoji;

/** Finds the emoji font request config. */
public final class DefaultConfig {
    public static FontRequestConfig create(android.content.Context context) {
        return null;
    }
}
