package online.norvador.app.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Handles a decline or quick-reply action from a call notification.
 */
public final class CallActionTask implements Runnable {
        public final CallActionReceiver receiver;
        public final Context context;
        public final Intent intent;
        public final String action;
        public final String callId;
        public final String callerId;
        public final String sessionToken;
        public final BroadcastReceiver.PendingResult pending;

        public CallActionTask(CallActionReceiver receiver, Context context, Intent intent, String action,
                        String callId, String callerId, String sessionToken,
                        BroadcastReceiver.PendingResult pending) {
                this.receiver = receiver;
                this.context = context;
                this.intent = intent;
                this.action = action;
                this.callId = callId;
                this.callerId = callerId;
                this.sessionToken = sessionToken;
                this.pending = pending;
        }

        @Override
        public void run() {
                // declineCall records and sends the decline; it returns false for a call that is
                // no longer current, which is only logged.
                if ("DECLINE_CALL".equals(action)) {
                        if (NorvaDorFirebaseMessagingService.declineCall(context, callId, callerId, sessionToken)) {
                                Log.i("CallActionReceiver", "\u274c Call declined");
                        } else {
                                Log.i("CallActionReceiver", "\u23ed\ufe0f Stale decline action ignored");
                        }
                } else if ("REPLY_MESSAGE".equals(action)) {
                        // Nothing in the app sends a quick reply from a call notification, so the
                        // broadcast kept open by goAsync is only released.
                        BroadcastReceiver.PendingResult pending = this.pending;
                        if (pending != null) {
                                pending.finish();
                        }
                }
        }
}
