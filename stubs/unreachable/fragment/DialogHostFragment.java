// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package fragment;

import android.content.DialogInterface;

/** A dialog fragment. */
public class DialogHostFragment {
    public DialogInterface.OnDismissListener dismissListener;
    public DialogInterface dialog;
}
