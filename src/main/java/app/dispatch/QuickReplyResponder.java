package app.dispatch;

import android.content.BroadcastReceiver;

/**
 * Cancel handle of a posted protection timeout (the executor it was posted on and the task), or
 * the responder of a call notification's quick reply, which releases the broadcast it kept open.
 */
public final class QuickReplyResponder {
    public final Object executor;
    public final Object task;
    public final BroadcastReceiver.PendingResult pending;

    public QuickReplyResponder(int kind, Object executor, Object task) {
        this.executor = executor;
        this.task = task;
        this.pending = null;
    }

    public QuickReplyResponder(BroadcastReceiver receiver, Object context, BroadcastReceiver.PendingResult pending) {
        this.executor = receiver;
        this.task = context;
        this.pending = pending;
    }

    public void finish(boolean sent) {
        if (pending != null) {
            pending.finish();
        }
    }
}
