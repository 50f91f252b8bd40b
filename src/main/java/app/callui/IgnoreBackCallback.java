package app.callui;

import android.util.Log;

import backpress.BackPressCallback;

public final class IgnoreBackCallback extends BackPressCallback {
    public IgnoreBackCallback(boolean enabled) {
        super(enabled);
    }

    @Override
    public final void handleBackPress() {
        Log.i("IncomingCallActivity", "\ud83d\udcde Back gesture pressed - ignoring");
    }
}
