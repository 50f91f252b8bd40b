// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package tasks;

/** A task completion source. */
public class TaskSource {
    public boolean trySetException(Exception e) {
        return false;
    }
}
