// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package k0;

import android.view.View;

/** A window insets listener. */
public interface n_2 {
    r1_2 l(View view, r1_2 insets);
}
