// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package i;

import android.view.Window;

/** A compat delegate. */
public class b0_2 {
    public Window m;

    public void q(androidx.appcompat.view.menu.MenuBuilder menu) {
    }
}
