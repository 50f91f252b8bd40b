// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package fragment;

import java.util.ArrayDeque;

/** A fragment manager. */
public class FragmentManager {
    public ArrayDeque launchedFragments;
    public FragmentStore fragmentStore;

    public boolean execPendingActions(boolean allowStateLoss) {
        return false;
    }

    /** The fragment store. */
    public static class FragmentStore {
        public androidx.fragment.app.Fragment findFragmentByWho(String who) {
            return null;
        }
    }
}
