// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package work;

/** The exception a stopped worker ends with, carrying the stop reason. */
public class WorkerStoppedException extends RuntimeException {
    public int reason;
}
