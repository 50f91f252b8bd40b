// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.work;

import androidx.work.impl.ExecutionListener;

/** The work processor that tracks running work by id and tells its listeners about executed work. */
public class ExecutionProcessor {
    public static String TAG;
    public final Object lock = new Object();
    public final java.util.ArrayList<ExecutionListener> executionListeners = new java.util.ArrayList<>();

    public Object getWorkerWrapperUnsafe(String workSpecId) {
        return null;
    }

    public void cleanUpWorkerUnsafe(String workSpecId) {
    }
}
