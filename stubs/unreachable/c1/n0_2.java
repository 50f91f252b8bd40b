// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package c1;

import java.util.ArrayDeque;

/** A fragment manager. */
public class n0_2 {
    public ArrayDeque F;
    public Store c;

    /** The fragment store. */
    public static class Store {
        public androidx.fragment.app.Fragment e(String who) {
            return null;
        }
    }
}
