// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package metrics;

/** Maps event models to metrics events. */
public class EventMapper {
}
