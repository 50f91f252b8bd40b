// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package model;

/** One metrics event. */
public class MetricsEvent {
    public MetricsEvent(String eventName, java.util.Map eventParams) {
    }
}
