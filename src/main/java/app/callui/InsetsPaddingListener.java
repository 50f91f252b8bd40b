package app.callui;

import android.view.View;

import geometry.InsetValues;
import insets.InsetsListener;
import insets.WindowInsetsData;

public final class InsetsPaddingListener implements InsetsListener {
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
    public final WindowInsetsData onApplyInsets(View v, WindowInsetsData windowInsets) {
        // 647 is the mask of inset types that are applied as padding
        InsetValues values = windowInsets.impl.getInsets(647);
        v.setPadding(values.left + this.paddingLeft, values.top + this.paddingTop, values.right + this.paddingRight, values.bottom + this.paddingBottom);
        return WindowInsetsData.CONSUMED;
    }
}
