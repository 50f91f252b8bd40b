// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package durations;

/** Duration constants. */
public final class DurationValues {
    public static long negativeInfinite;
    public static long positiveInfinite;
}
