// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package widget;

import android.content.Context;
import android.view.View;

/** A search view with the field the glue reads. */
public class SearchView {
    /** The search text field. */
    public static class SearchAutoComplete extends View {
        public boolean hasPendingShowSoftInputRequest;

        public SearchAutoComplete(Context context) {
            super(context);
        }
    }
}
