// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package w;

import android.content.Context;
import android.view.ViewGroup;

/** A coordinator layout with the insets fields the glue reads. */
public abstract class CoordinatorLayout extends ViewGroup {
    public androidx.core.view.WindowInsetsCompat o;
    public boolean p;

    public CoordinatorLayout(Context context) {
        super(context);
    }
}
