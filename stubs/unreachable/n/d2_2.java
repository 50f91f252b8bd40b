// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package n;

import android.view.MenuItem;

/** A menu item hover listener. */
public interface d2_2 {
    void e(m.m_2 menu, m.o_2 item);

    void n(m.m_2 menu, MenuItem item);
}
