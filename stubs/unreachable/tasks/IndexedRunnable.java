// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package tasks;

/** A runnable chosen by kind. */
public class IndexedRunnable implements Runnable {
    public IndexedRunnable(int kind, Object target, Object argument) {
    }

    @Override
    public void run() {
    }
}
