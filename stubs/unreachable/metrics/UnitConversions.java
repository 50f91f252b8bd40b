// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package metrics;

/** Converts a value between time units. */
public final class UnitConversions {
    public static long convert(long value, durations.TimeUnitKind from, durations.TimeUnitKind to) {
        return 0L;
    }
}
