/*
 * Click handler for the incoming call screen's buttons, where one class serves both buttons
 * through an action code fixed at construction.
 */
package app.callui;

import android.util.Log;
import android.view.View;

import online.norvador.app.IncomingCallActivity;
import online.norvador.app.plugins.NorvaDorFirebaseMessagingService;
import online.norvador.app.plugins.IncomingCallTask;

public final class IncomingCallClickListener implements View.OnClickListener {
    public final int action;
    public final IncomingCallActivity activity;

    public IncomingCallClickListener(IncomingCallActivity incomingCallActivity, int action) {
        this.action = action;
        this.activity = incomingCallActivity;
    }

    @Override
    public final void onClick(View v) {
        // Action 0 answers in the activity; every other value is handled as a decline.
        switch (this.action) {
            case 0:
                this.activity.answerCall();
                return;
            default:
                // Decline; close the screen when the decline is not accepted
                if (!NorvaDorFirebaseMessagingService.runIfSessionActive(this.activity, new IncomingCallTask(this.activity, 2))) {
                    // A false result from runIfSessionActive means the decline was rejected, so
                    // the activity ends itself and removes its task instead of staying on screen.
                    Log.w("IncomingCallActivity", "\u23ed\ufe0f Decline rejected after logout");
                    this.activity.finishAndRemoveTask();
                }
                return;
        }
    }
}
