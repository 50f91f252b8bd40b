// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package coordinatorlayout;

import android.content.Context;
import android.view.ViewGroup;

/** A coordinator layout with the insets fields the glue reads. */
public abstract class CoordinatorLayout extends ViewGroup {
    public androidx.core.view.WindowInsetsCompat lastInsets;
    public boolean drawStatusBarBackground;

    public CoordinatorLayout(Context context) {
        super(context);
    }

    /** Coordinator layout params. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public Object behavior;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
