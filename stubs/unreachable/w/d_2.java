// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package w;

import android.view.ViewGroup;

/** Coordinator layout params. */
public class d_2 extends ViewGroup.LayoutParams {
    public Object a;

    public d_2(int width, int height) {
        super(width, height);
    }
}
