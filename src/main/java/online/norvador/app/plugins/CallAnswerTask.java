package online.norvador.app.plugins;

import android.content.Context;

import online.norvador.app.IncomingCallActivity;

public final class CallAnswerTask implements Runnable {
    public final long answeredAt; public final IncomingCallActivity activity; public final boolean[] markersSaved; public final String callId; public final CallHandoffState[] savedHandoff;
    public CallAnswerTask(long answeredAt, IncomingCallActivity activity, boolean[] markersSaved, String callId, CallHandoffState[] savedHandoff) {
        this.answeredAt = answeredAt; this.activity = activity; this.markersSaved = markersSaved; this.callId = callId; this.savedHandoff = savedHandoff;
    }
    @Override public final void run() {
        // The commit blocks, and its result lands in markersSaved[0], so the caller learns whether
        // the answer was stored. A blank callId throws only after this write.
        NorvaDorFirebaseMessagingService.callAnswered = true; NorvaDorFirebaseMessagingService.answeredAt = answeredAt; markersSaved[0] = activity.getSharedPreferences("norvador_calls", Context.MODE_PRIVATE).edit().putLong("answer_time_" + callId, NorvaDorFirebaseMessagingService.answeredAt).putBoolean("answered_" + callId, true).commit();
        CallHandoffState updated;
        // The read-modify-write of the handoff state runs under the CallHelper.class lock, so
        // concurrent answers do not overwrite each other.
        synchronized (CallHelper.class) {
            CallHandoffState current = CallHelper.loadHandoffState(activity);
            String id = NorvaDorUtils.trimToNull(callId);
            if (id == null) throw new IllegalArgumentException("callId is required");
            // The same call id keeps the current state and skips the save. A new id raises
            // generation by one.
            if (current.matches(id)) updated = current;
            else updated = new CallHandoffState(2, current.generation + 1, answeredAt, id);
            if (updated != current) CallHelper.saveHandoffState(activity, updated);
        }
        savedHandoff[0] = updated;
    }
}
