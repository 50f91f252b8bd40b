// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package fragment;

/** A fragment manager. */
public class IncomingCallTask {
    public boolean runPendingActions(boolean allowStateLoss) {
        return false;
    }
}
