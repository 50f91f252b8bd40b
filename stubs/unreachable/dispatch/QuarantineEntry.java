// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package dispatch;

/** Wraps a throwable as a failed result. */
public final class QuarantineEntry {
    public static Object failure(Throwable throwable) {
        return null;
    }
}
