// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package scroll;

import android.widget.ListView;

/** An edge auto-scroller. */
public class EdgeAutoScroller {
    public widget.DropDownListView targetView;
    public ListView listView;
    public ScrollAnimator animator;
    public boolean animating;
    public boolean needsReset;
    public boolean needsCancel;

    public boolean shouldAnimate() {
        return false;
    }
}
