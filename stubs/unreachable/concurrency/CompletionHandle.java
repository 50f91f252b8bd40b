// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package concurrency;

/** Completes a pending update. */
public class CompletionHandle {
    public boolean completeWith(Object result) {
        return false;
    }
}
