// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package reactive;

/** A task scheduled on a scheduler. */
public class ScheduledTask {
    public ScheduledTask upstream;

    public void subscribe(Subscriber subscriber) {
    }
}
