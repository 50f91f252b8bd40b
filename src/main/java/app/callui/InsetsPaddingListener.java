/*
 * Window insets listener that pads a view by its insets plus a fixed base padding stored at
 * construction.
 */
package app.callui;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final int paddingBottom;
    public final int paddingLeft;
    public final int paddingRight;
    public final int paddingTop;

    public InsetsPaddingListener(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        // 647 is the mask of inset types that are applied as padding
        Insets values = windowInsets.getInsets(647);
        // Adds the insets to the stored base, not to the view's current padding, so repeated inset
        // passes do not pile up; e.g. base top 16 and inset top 24 give 40.
        v.setPadding(values.left + this.paddingLeft, values.top + this.paddingTop, values.right + this.paddingRight, values.bottom + this.paddingBottom);
        // Returning CONSUMED keeps these insets from being passed on to child views.
        return WindowInsetsCompat.CONSUMED;
    }
}
