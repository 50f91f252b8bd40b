// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package common;

/** Formatting and scheduling helpers. */
public final class CommonUtils {
    public static String format(String value) {
        return value;
    }

    public static reactive.ScheduledTask runOn(reactive.CallableTask task, Object scheduler) {
        return null;
    }
}
