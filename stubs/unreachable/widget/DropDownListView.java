// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package widget;

import android.content.Context;
import android.view.View;

/** A drop-down list view. */
public class DropDownListView extends View {
    public Runnable resolveHoverTask;

    public DropDownListView(Context context) {
        super(context);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
    }
}
