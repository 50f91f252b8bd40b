// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package bottomsheet;

/** A bottom sheet settle runnable. */
public class SettleTracker {
    public boolean isPosted;
    public Object behavior;
    public int targetState;

    public void continueSettlingToState(int state) {
    }
}
