package workers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import online.norvador.app.plugins.MessageReplyReceiver;

/**
 * The body of the "help-car-message-reply" thread: sends the inline reply, then finishes the
 * broadcast that MessageReplyReceiver kept alive with goAsync.
 */
public final class ReceiverTask implements Runnable {
    private final Context context;
    private final Intent intent;
    private final String replyText;
    private final BroadcastReceiver.PendingResult pendingResult;

    public ReceiverTask(Context context, Intent intent, String replyText,
            BroadcastReceiver.PendingResult pendingResult) {
        this.context = context;
        this.intent = intent;
        this.replyText = replyText;
        this.pendingResult = pendingResult;
    }

    @Override
    public void run() {
        try {
            MessageReplyReceiver.sendReply(context, intent, replyText);
        } finally {
            pendingResult.finish();
        }
    }
}
