package online.norvador.app.plugins;

import android.content.Context;

import online.norvador.app.IncomingCallActivity;

public final class CallAnswerTask implements Runnable {
    public final long callTime; public final IncomingCallActivity activity; public final boolean[] answeredFlag; public final String callId; public final CallHandoffState[] resultHolder;
    public CallAnswerTask(long callTime, IncomingCallActivity activity, boolean[] answeredFlag, String callId, CallHandoffState[] resultHolder) {
        this.callTime = callTime; this.activity = activity; this.answeredFlag = answeredFlag; this.callId = callId; this.resultHolder = resultHolder;
    }
    @Override public final void run() {
        long callTime = this.callTime; IncomingCallActivity activity = this.activity; boolean[] answeredFlag = this.answeredFlag; String callId = this.callId; CallHandoffState[] resultHolder = this.resultHolder;
        // The commit blocks, and its result lands in answeredFlag[0], so the caller learns whether
        // the answer was stored. A blank callId throws only after this write.
        NorvaDorFirebaseMessagingService.callAnswered = true; NorvaDorFirebaseMessagingService.answeredAt = callTime; answeredFlag[0] = activity.getSharedPreferences("norvador_calls", Context.MODE_PRIVATE).edit().putLong("answer_time_" + callId, NorvaDorFirebaseMessagingService.answeredAt).putBoolean("answered_" + callId, true).commit();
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
            else updated = new CallHandoffState(2, current.generation + 1, callTime, id);
            if (updated != current) CallHelper.saveHandoffState(activity, updated);
        }
        resultHolder[0] = updated;
    }
}
