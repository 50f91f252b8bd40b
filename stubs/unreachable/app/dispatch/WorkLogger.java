// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.dispatch;

/** The work library's logger. */
public class WorkLogger {
    public static WorkLogger get() {
        return null;
    }

    public void log(String tag, String message) {
    }
}
