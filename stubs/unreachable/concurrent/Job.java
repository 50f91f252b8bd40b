// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package concurrent;

/** A queued job. */
public class Job {
    public JobQueue queue;
}
