// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package appcompat;

import android.view.Window;

/** A compat delegate. */
public class AppCompatDelegateImpl {
    public Window window;

    public void checkCloseActionMenu(androidx.appcompat.view.menu.MenuBuilder menu) {
    }
}
