/*
 * WorkManager worker that settles a natively answered call handoff. Under CallHelper.stateLock it
 * asks expireAnsweredHandoff about the call id and generation from its input, and stops with
 * success when that returns null. Otherwise it looks for an auth token, first in secure_storage
 * and then in CapacitorStorage, and asks the server to end the call. For an accepted status it
 * resets the stored handoff state if that state still belongs to this session.
 */
package online.norvador.app.plugins;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class NativeCallHandoffWorker extends Worker {
    public NativeCallHandoffWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public final Result doWork() {
        String callId = getInputData().getString("call_id");
        Data inputData = getInputData();
        Object generationValue = inputData.getKeyValueMap().get("generation");
        // Only a stored Long counts as the generation; a missing value or any other type becomes
        // -1.
        long generation = generationValue instanceof Long ? (Long) generationValue : -1L;
        synchronized (CallHelper.stateLock) {
            if (CallHelper.expireAnsweredHandoff(
                getApplicationContext(), callId, generation, System.currentTimeMillis()
            ) == null) return Result.success();
        }
        Context context = getApplicationContext();
        String token = context.getSharedPreferences("secure_storage", Context.MODE_PRIVATE)
            .getString("auth_token", "");
        if (token == null || token.isEmpty()) {
            token = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
                .getString("auth_token", "");
        }
        if (token == null || token.isEmpty()) {
            Log.w("NativeCallHandoff", "Native answer compensation has no auth token");
            return Result.failure();
        }
        try {
            int status = online.norvador.app.plugins.CallEndClient.endCall(token, callId);
            // Statuses 404 and 409 are handled like 2xx: the state is reset and the work reports
            // success.
            if ((status >= 200 && status < 300) || status == 404 || status == 409) {
                synchronized (CallHelper.stateLock) {
                    Context appContext = getApplicationContext();
                    synchronized (CallHelper.class) {
                        CallHandoffState state = CallHelper.loadHandoffState(appContext);
                        CallHandoffState updated;
                        // State owned by another call or generation is left untouched, and a save
                        // only happens when a new state was built, with its generation carried
                        // over from the stored one.
                        if (!NorvaDorUtils.matchesSession(state, callId, generation)) {
                            updated = state;
                        } else {
                            updated = new CallHandoffState(1, state.generation, 0L, null);
                        }
                        if (updated != state) {
                            CallHelper.saveHandoffState(appContext, updated);
                        }
                    }
                }
                return Result.success();
            }
        } catch (Exception e) {
            Log.w(
                "NativeCallHandoff",
                "Native answer compensation failed: " + e.getClass().getSimpleName()
            );
        }
        // Any other status, and any exception, ends the work with failure, which WorkManager does
        // not retry.
        return Result.failure();
    }
}
