// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package tasks;

/** A task completion source. */
public class TaskSource {
    public final Task task = new Task();

    public void setResult(Object result) {
    }

    public static class Task {
        public void setException(Exception e) {
        }
    }

    public boolean trySetException(Exception e) {
        return false;
    }
}
