/*
 * Sends the local push installation state for one generation to the backend as WorkManager work.
 * It loads state under CallHelper.stateLock and ends successfully when the generation is no longer
 * current. A registered installation posts either a locale update or its pending FCM token. An
 * unregistered one deletes the local FCM token and posts a revoke, and only when both succeed
 * clears the pending token and marks the installation unregistered. Any response other than 202,
 * or any exception, asks WorkManager to retry with exponential backoff.
 */
package online.norvador.app.plugins;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import push.PendingPushToken;

// ============================================================
// PushTokenSyncWorker — фоновая синхронизация push-установки с backend.
// Если отправка не удалась, WorkManager повторит с exponential backoff.
// ============================================================
public class PushTokenSyncWorker extends Worker {

    public static final String baseUrl = ApiConfig.API_BASE_URL;

    public PushTokenSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public final Result doWork() {
        // -1 is used when the input holds no generation; isCurrentGeneration decides whether that
        // still counts as current.
        long generation = getInputData().getLong("generation", -1L);
        PushRegistrationState state;
        PendingPushToken pending;
        boolean revokeOnly;
        synchronized (CallHelper.stateLock) {
            state = PushInstallationHelper.loadInstallationState(getApplicationContext());
            if (!PushInstallationHelper.isCurrentGeneration(state, generation)) {
                // Stale work ends with success rather than retry, so it is dropped instead of
                // repeating.
                return Result.success();
            }
            revokeOnly = state.unregistered;
            // A registered installation without credentials has nothing to send.
            if (!revokeOnly && (!state.registered || !state.hasCredentials())) {
                return Result.success();
            }
            pending = revokeOnly
                    ? null : NorvaDorUtils.loadPendingToken(getApplicationContext());
        }
        // With no pending token, only the locale and installation fields are sent.
        if (!revokeOnly && pending == null) {
            try {
                JSONObject update = buildInstallationJson(
                        getApplicationContext(), state);
                int code = postJson("/push/installations/locale", update);
                // Only 202 counts as done; any other status is retried.
                return code == 202 ? Result.success() : Result.retry();
            } catch (Exception ignored) {
                return Result.retry();
            }
        }
        if (!revokeOnly) {
            try {
                JSONObject body = buildInstallationJson(getApplicationContext(), state)
                        .put("fcm_token", pending.token);
                int code = postJson("/push/installations/token", body);
                return code == 202 ? Result.success() : Result.retry();
            } catch (Exception ignored) {
                return Result.retry();
            }
        }
        boolean tokenDeleted;
        // Locks are taken in the same pendingLock then stateLock order as the plugin, and the
        // state is checked again because it may have changed since the first read.
        synchronized (CallHelper.pendingLock) {
            boolean stillCurrent;
            synchronized (CallHelper.stateLock) {
                PushRegistrationState current
                        = PushInstallationHelper.loadInstallationState(getApplicationContext());
                stillCurrent = current.unregistered
                        && PushInstallationHelper.isCurrentGeneration(current, generation);
            }
            if (!stillCurrent) {
                return Result.success();
            }
            try {
                // Auto-init is turned off before the delete so Firebase does not immediately issue
                // a new token.
                FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                Tasks.await(
                        FirebaseMessaging.getInstance().deleteToken(), 20, TimeUnit.SECONDS);
                tokenDeleted = true;
            } catch (Exception ignored) {
                tokenDeleted = false;
            }
        }
        // Without credentials there is nothing to revoke on the backend, so that step counts as
        // done.
        boolean backendRevoked = !state.hasCredentials();
        try {
            if (state.hasCredentials()) {
                JSONObject revoke = buildInstallationJson(getApplicationContext(), state);
                backendRevoked = postJson("/push/installations/revoke", revoke) == 202;
            }
        } catch (Exception ignored) {
            backendRevoked = false;
        }
        // The state is checked again before unregistering, because a newer activation may have
        // happened during the network calls.
        if (tokenDeleted && backendRevoked) {
            synchronized (CallHelper.stateLock) {
                PushRegistrationState current
                        = PushInstallationHelper.loadInstallationState(getApplicationContext());
                if (current.unregistered
                        && PushInstallationHelper.isCurrentGeneration(current, generation)) {
                    NorvaDorUtils.clearPendingToken(getApplicationContext());
                    PushInstallationHelper.unregisterInstallation(getApplicationContext());
                }
            }
            return Result.success();
        }
        // A retry repeats both the token deletion and the revoke post.
        return Result.retry();
    }

    public static JSONObject buildInstallationJson(
            Context context, PushRegistrationState state) throws JSONException {
        return new JSONObject()
                .put("installation_id", state.installationId)
                .put("platform", "android")
                .put("application_id", context.getPackageName())
                .put("push_credential", state.credential)
                .put("notification_locale", state.language)
                .put("notification_locale_revision", state.localeRevision);
    }

    /**
     * Returns the HTTP status code without reading the body; connection and write failures surface
     * as IOException, and each timeout is 10 seconds.
     */
    public static int postJson(String path, JSONObject payload) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(baseUrl + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends the exact UTF-8 byte count instead of buffering the whole
        // body.
        connection.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The work needs a connected network and backs off exponentially from 30 seconds; the unique
     * name with REPLACE swaps any queued or running sync for this one, so the newest generation
     * wins.
     */
    public static void enqueueSync(Context context, long generation) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest syncRequest = new OneTimeWorkRequest.Builder(PushTokenSyncWorker.class)
                .setConstraints(constraints)
                .setInputData(new Data.Builder().putLong("generation", generation).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                "help-car-push-installation-sync", ExistingWorkPolicy.REPLACE, syncRequest);
    }
}
