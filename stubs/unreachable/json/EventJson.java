// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package json;

/** Encodes a metrics event as JSON. */
public final class EventJson {
    public static String encode(model.MetricsEvent event) {
        return "";
    }
}
