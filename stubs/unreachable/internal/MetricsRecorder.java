// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package internal;

/** Records metrics events. */
public class MetricsRecorder {
    public Object guard;
    public Object store;
    public Object schedulerContext;
    public boolean scheduled;
}
