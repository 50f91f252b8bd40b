/*
 * Receives the result of a keyguard dismiss request made for an accepted call and, whatever the
 * result, opens the main activity with that call's presentation. Each callback posts an
 * OpenCallRunnable to the UI thread with its own action code, which the runnable uses to pick its
 * branch.
 */
package app.callui;

import android.app.KeyguardManager;
import android.util.Log;

import online.norvador.app.IncomingCallActivity;
import online.norvador.app.plugins.AcceptedCallPresentation;

public final class KeyguardDismissListener extends KeyguardManager.KeyguardDismissCallback {
    public final IncomingCallActivity activity;
    public final AcceptedCallPresentation presentation;

    public KeyguardDismissListener(IncomingCallActivity incomingCallActivity, AcceptedCallPresentation presentation) {
        this.activity = incomingCallActivity;
        this.presentation = presentation;
    }

    @Override
    public final void onDismissCancelled() {
        Log.i("IncomingCallActivity", "\ud83d\udd13 Keyguard dismiss cancelled - opening anyway");
        // Code 1 marks the cancelled case; runOnUiThread makes openMainActivity run on the UI
        // thread whichever thread delivers this callback.
        this.activity.runOnUiThread(new OpenCallRunnable(this, this.presentation, 1));
    }

    @Override
    public final void onDismissError() {
        Log.e("IncomingCallActivity", "\ud83d\udd13 Keyguard dismiss error - opening anyway");
        this.activity.runOnUiThread(new OpenCallRunnable(this, this.presentation, 0));
    }

    @Override
    public final void onDismissSucceeded() {
        Log.i("IncomingCallActivity", "\ud83d\udd13 Keyguard dismissed successfully!");
        this.activity.runOnUiThread(new OpenCallRunnable(this, this.presentation, 2));
    }
}
