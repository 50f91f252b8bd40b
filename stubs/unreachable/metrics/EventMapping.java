// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package metrics;

/** Holds the event mapper. */
public class EventMapping {
    public EventMapper mapper;
}
