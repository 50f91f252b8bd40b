// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.worker.bridge;

/** Cancels work by id. */
public final class WorkCanceller {
    public static void cancel(androidx.work.impl.WorkManagerImpl runtime, String workId) {
    }
}
