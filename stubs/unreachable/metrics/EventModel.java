// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package metrics;

/** An event's name and parameters. */
public class EventModel {
    public String eventName;
    public java.util.Map eventParams;
}
