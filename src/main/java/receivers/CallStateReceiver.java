package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import online.norvador.app.IncomingCallActivity;

/**
 * Closes the incoming-call screen when its call finishes (CALL_FINISHED). A broadcast without a
 * call id closes whatever call is shown.
 */
public final class CallStateReceiver extends BroadcastReceiver {
    public final int kind;
    public final IncomingCallActivity activity;

    public CallStateReceiver(int kind, IncomingCallActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String finishedCallId = intent.getStringExtra("finished_call_id");
        if (finishedCallId == null || finishedCallId.equals(activity.callId)) {
            Log.i("IncomingCallActivity", "\ud83d\udcf4 Call finished - closing incoming call screen");
            activity.finish();
        }
    }
}
