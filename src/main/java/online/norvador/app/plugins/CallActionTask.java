/*
 * Carries out a notification action for one call, on whatever thread runs this task. The
 * constructor captures everything the action needs, and run dispatches on the action string. A
 * decline goes straight to declineCall. A quick reply first declines the call, then sends the
 * typed text on a new worker thread through DispatchRunnable, with a QuickReplyResponder built
 * from the receiver, context and pending broadcast result. Reply paths that never build a
 * responder finish the pending result here directly.
 */
package online.norvador.app.plugins;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.dispatch.QuickReplyResponder;
import app.work.DispatchRunnable;

/**
 * Handles a decline or quick-reply action from a call notification.
 * Quick replies are sent from a separate worker thread.
 */
public final class CallActionTask implements Runnable {
        public final CallActionReceiver receiver;
        public final Context context;
        public final Intent intent;
        public final String action;
        public final String callId;
        public final String callerId;
        public final String callerName;
        /**
         * Pending broadcast result; it may be null, so every direct finish below checks it first.
         */
        public final BroadcastReceiver.PendingResult pending;

        /**
         * Stores the arguments unchanged with no validation, so a null or unknown action matches
         * neither branch in run and nothing happens.
         */
        public CallActionTask(CallActionReceiver receiver, Context context, Intent intent, String action,
                        String callId, String callerId, String callerName,
                        BroadcastReceiver.PendingResult pending) {
                this.receiver = receiver;
                this.context = context;
                this.intent = intent;
                this.action = action;
                this.callId = callId;
                this.callerId = callerId;
                this.callerName = callerName;
                this.pending = pending;
        }

        @Override
        public void run() {
                // declineCall records and sends the decline; it returns false for a call that is
                // no longer current, which is only logged.
                if ("DECLINE_CALL".equals(action)) {
                        if (NorvaDorFirebaseMessagingService.declineCall(context, callId, callerId, callerName)) {
                                Log.i("CallActionReceiver", "\u274c Call declined");
                        } else {
                                Log.i("CallActionReceiver", "\u23ed\ufe0f Stale decline action ignored");
                        }
                } else if ("REPLY_MESSAGE".equals(action)) {
                        // Text typed into the notification arrives as RemoteInput results on the
                        // intent. A null bundle means no input was attached, and control falls
                        // through to the finish at the end.
                        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                        if (remoteInput != null) {
                                CharSequence replyText =
                                                remoteInput.getCharSequence("reply_text");
                                // Missing or empty text is treated like no input: nothing is
                                // declined and the pending result is finished below.
                                if (replyText != null && replyText.length() > 0) {
                                        String text = replyText.toString();
                                        Log.i("CallActionReceiver",
                                                        "\ud83d\udcac Quick reply received (" + text.length() + " chars)");
                                        // The call is declined before any text is sent, so a stale
                                        // call sends no reply at all.
                                        if (NorvaDorFirebaseMessagingService.declineCall(context, callId, callerId,
                                                        callerName)) {
                                                // From here the pending result is passed to the
                                                // responder rather than finished in this method.
                                                QuickReplyResponder responder = new QuickReplyResponder(
                                                                receiver,
                                                                context,
                                                                pending);
                                                // A plain named thread runs DispatchRunnable with
                                                // the caller id, context, reply text and responder.
                                                Thread thread = new Thread(
                                                                new DispatchRunnable(callerId,
                                                                                context, text,
                                                                                responder,
                                                                                6),
                                                                "help-car-quick-reply");
                                                try {
                                                        thread.start();
                                                } catch (RuntimeException started) {
                                                        Log.e("CallActionReceiver",
                                                                        "Failed to start quick reply worker: "
                                                                                        .concat(started.getClass()
                                                                                                        .getSimpleName()));
                                                        responder.finish(false);
                                                }
                                        } else {
                                                Log.i("CallActionReceiver",
                                                                "\u23ed\ufe0f Stale quick-reply action ignored");
                                                if (pending != null) {
                                                        pending.finish();
                                                }
                                        }
                                        // Returning here skips the trailing finish, so pending is
                                        // not finished a second time after the branches above have
                                        // handed it off or finished it.
                                        return;
                                }
                        }
                        // Reached only for a reply with no RemoteInput bundle or with empty text.
                        if (pending != null) {
                                pending.finish();
                        }
                }
        }
}
