// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package numbers;

/** Clamps a value to a range. */
public final class Ranges {
    public static long clamp(long value, long min, long max) {
        return value;
    }
}
