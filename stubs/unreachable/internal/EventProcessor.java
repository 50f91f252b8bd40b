// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package internal;

/** Processes metrics events. */
public class EventProcessor {
    public EventProcessor(Wrapper store, SchedulerContext context, Repository repository, Object settings) {
    }
}
