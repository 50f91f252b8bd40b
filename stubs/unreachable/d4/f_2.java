// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package d4;

import android.os.Binder;

/** A binder callback chosen by kind. */
public class f_2 extends Binder {
    public f_2(int kind, Object target) {
    }
}
