// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package tasks;

/** A cancel listener. */
public interface CancelCallback {
    void onCanceled();
}
