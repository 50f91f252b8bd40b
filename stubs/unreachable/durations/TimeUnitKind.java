// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package durations;

/** Time units. */
public enum TimeUnitKind {
    NANOSECONDS(java.util.concurrent.TimeUnit.NANOSECONDS),
    MILLISECONDS(java.util.concurrent.TimeUnit.MILLISECONDS),
    SECONDS(java.util.concurrent.TimeUnit.SECONDS),
    MINUTES(java.util.concurrent.TimeUnit.MINUTES);

    public final java.util.concurrent.TimeUnit timeUnit;

    TimeUnitKind(java.util.concurrent.TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }
}
