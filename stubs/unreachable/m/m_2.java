// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package m;

import android.view.Menu;

/** A menu builder. */
public abstract class m_2 implements Menu {
}
