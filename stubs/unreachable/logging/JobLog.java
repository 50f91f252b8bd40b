// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package logging;

/** Job logging. */
public final class JobLog {
    public static void log(concurrent.Job job, concurrent.JobQueue queue, String message) {
    }

    public static String formatDuration(long nanos) {
        return null;
    }
}
