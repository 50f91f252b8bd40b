// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package internal;

/** The context jobs are scheduled in. */
public class SchedulerContext {
    public android.content.Context context;

    public SchedulerContext(android.content.Context context) {
    }
}
