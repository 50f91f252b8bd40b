package callstart;

import android.content.Intent;

import online.norvador.app.IncomingCallActivity;
import online.norvador.app.plugins.PushInstallationHelper;

/**
 * A new intent for the incoming-call screen already shown: the screen takes that call's extras,
 * and the notification's Answer action (extra action=answer) answers it at once.
 */
public final class IncomingCallNewIntentTask implements Runnable {
    public final int kind;
    public final IncomingCallActivity activity;
    public final Intent intent;

    public IncomingCallNewIntentTask(int kind, IncomingCallActivity activity, Intent intent) {
        this.kind = kind;
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.setIntent(intent);
        activity.callId = intent.getStringExtra("call_id");
        activity.callerId = intent.getStringExtra("caller_id");
        ee.talteza.capacitor_updater.CallLocale locale = PushInstallationHelper.loadNotificationLocale(activity);
        activity.callerName = locale.callerName(intent.getStringExtra("caller_name"));
        String callType = intent.getStringExtra("call_type");
        activity.callType = callType == null || callType.isEmpty() ? "audio" : callType;
        if ("answer".equals(intent.getStringExtra("action"))) {
            activity.answerCall();
            return;
        }
        activity.bindCallUi(locale);
    }
}
