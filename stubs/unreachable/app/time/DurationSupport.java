// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.time;

/** The value Duration reads to initialise its support class first. */
public final class DurationSupport {
    public static int value;
}
