// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package concurrent;

/** A job queue. */
public class JobQueue {
}
