/*
 * Back callback that only logs; while enabled it takes the back gesture, so the default back
 * handling does not run.
 */
package app.callui;

import android.util.Log;

import androidx.activity.OnBackPressedCallback;

public final class IgnoreBackCallback extends OnBackPressedCallback {
    public IgnoreBackCallback(boolean enabled) {
        super(enabled);
    }

    @Override
    public final void handleOnBackPressed() {
        Log.i("IncomingCallActivity", "\ud83d\udcde Back gesture pressed - ignoring");
    }
}
