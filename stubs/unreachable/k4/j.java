// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package k4;

/** A task completion source. */
public class j {
    public final Task a = new Task();

    public void a(Object result) {
    }

    /** The source's task. */
    public static class Task {
        public void h(a2.k listener) {
        }
    }
}
