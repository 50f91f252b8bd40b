/*
 * Gives the JavaScript layer calls to read and acknowledge a pending push token, to activate or
 * deactivate a push installation, to set the notification locale and to log out. Changes to
 * installation state run under CallHelper.stateLock, and activation and local token deletion also
 * take CallHelper.pendingLock first. Generation numbers act as a compare-and-set guard: the caller
 * passes the generation it last saw, and a stale value makes the call a no-op that reports the
 * current generation. A change that takes effect enqueues PushTokenSyncWorker with the resulting
 * generation so the backend is brought up to date later. Logout also removes stored auth tokens
 * and tears down any call still held in memory or preferences.
 */
package online.norvador.app.plugins;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

import online.norvador.app.IncomingCallActivity;

import push.PendingPushToken;
import storage.PendingTokenStore;

// ============================================================
// Плагин PushTokenBridge — JS ↔ Native bridge
// ============================================================
@CapacitorPlugin(name = "PushTokenBridge")
public class PushTokenBridgePlugin extends Plugin {

    /**
     * Key of the auth token in both the secure and the legacy preference files.
     */
    private static final String AUTH_TOKEN_KEY = "auth_token";
    private static final String LEGACY_AUTH_PREFS = "CapacitorStorage";
    /**
     * Limit for the foreground deleteToken wait in unregisterInstallation; if it is exceeded, the
     * sync worker enqueued during deactivation repeats the deletion.
     */
    static final long LOCAL_DELETE_FOREGROUND_TIMEOUT_MS = 1_500L;
    private static final String SECURE_AUTH_PREFS = "secure_storage";

    @PluginMethod
    public void getPendingToken(PluginCall call) {
        // The revision returned here is the value JS must pass back to acknowledgePendingToken, so
        // the same token is never dropped by a stale acknowledgement.
        PendingPushToken pending;
        JSObject result = new JSObject();
        pending = NorvaDorUtils.loadPendingToken(getContext());
        result.put("hasPending", pending != null);
        if (pending != null) {
            result.put("revision", pending.revision);
            result.put("token", pending.token);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void acknowledgePendingToken(PluginCall call) {
        // A missing or empty revision is rejected before any lock is taken.
        String revision = call.getString("revision", null);
        if (revision == null || revision.isEmpty()) {
            call.reject("revision is required");
            return;
        }
        JSObject result = new JSObject();
        boolean exactMatchCleared = false;
        // The compare and the removal run under the NorvaDorUtils.class lock that the token writers
        // take. A newer token stored after getPendingToken read the old one is then not removed by
        // a late acknowledgement.
        synchronized (NorvaDorUtils.class) {
            // The store's preferences are read and edited directly so the compare and the removal
            // share the same lock.
            PendingTokenStore store = NorvaDorUtils.getPendingTokenStore(getContext());
            // Clear only when the stored revision is exactly the acknowledged one.
            exactMatchCleared = !revision.isEmpty()
                    && revision.equals(store.preferences.getString("revision", null))
                    && store.preferences.edit().remove("revision").remove("token").commit();
        }
        // False when the revisions differ, when no token is stored or when the commit fails; in
        // each case the token stays for the next getPendingToken.
        result.put("acknowledged", exactMatchCleared);
        call.resolve(result);
    }

    @PluginMethod
    public void clearPendingToken(PluginCall call) {
        NorvaDorUtils.clearPendingToken(getContext());
        call.resolve();
    }

    @PluginMethod
    public void configureInstallation(PluginCall call) {
        String installationId = call.getString("installationId");
        String credential = call.getString("credential");
        // opt returns the raw JSON value, so both a number and a numeric string are accepted.
        Object rawGeneration = call.getData().opt("expectedGeneration");
        Long expectedGeneration;
        // Accept only non-negative whole numbers that fit in a long.
        if (rawGeneration instanceof Number) {
            Number number = (Number) rawGeneration;
            double value = number.doubleValue();
            // Example: 5.0 becomes 5; 5.5 fails because rint gives 6.0; -1, NaN and Infinity fail
            // the other checks.
            if (Double.isFinite(value) && value >= 0.0 && value == Math.rint(value)
                    && value <= 9.223372036854776E18) {
                expectedGeneration = number.longValue();
            } else {
                expectedGeneration = null;
            }
        } else if (rawGeneration instanceof String) {
            String text = ((String) rawGeneration).trim();
            // Only plain digits pass, so "-3", "+3" and "1.0" are rejected; a digit string too
            // long for a long throws in parseLong and is turned into null.
            if (text.matches("[0-9]+")) {
                try {
                    expectedGeneration = Long.parseLong(text);
                } catch (NumberFormatException error) {
                    expectedGeneration = null;
                }
            } else {
                expectedGeneration = null;
            }
        } else {
            expectedGeneration = null;
        }
        // Empty strings are treated like missing values.
        if (installationId == null || installationId.isEmpty()
                || credential == null || credential.isEmpty() || expectedGeneration == null) {
            call.reject("installationId, credential and expectedGeneration are required");
            return;
        }
        long resultGeneration;
        boolean accepted;
        // Locks are taken as pendingLock then stateLock, the same order unregisterInstallation and
        // PushTokenSyncWorker.doWork use, so these paths cannot wait on each other in opposite
        // order.
        synchronized (CallHelper.pendingLock) {
            synchronized (CallHelper.stateLock) {
                PushRegistrationState state = PushInstallationHelper.loadInstallationState(getContext());
                resultGeneration = state.generation;
                // On a stale generation nothing is written, and the current generation is returned
                // so the caller can retry with it.
                if (!PushInstallationHelper.isCurrentGeneration(state, expectedGeneration)) {
                    accepted = false;
                } else {
                    try {
                        // If activation throws, the call is rejected and no sync is enqueued.
                        resultGeneration = PushInstallationHelper.activateInstallation(
                                getContext(), installationId, credential);
                    } catch (RuntimeException error) {
                        call.reject("Push installation activation could not be committed");
                        return;
                    }
                    accepted = true;
                    // Re-enables Firebase auto-init so a token can be generated for the newly
                    // active installation.
                    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                }
            }
        }
        if (accepted) {
            // Enqueued after the locks are released, with the generation that activation returned.
            PushTokenSyncWorker.enqueueSync(getContext(), resultGeneration);
        }
        JSObject result = new JSObject();
        result.put("applied", accepted);
        result.put("generation", resultGeneration);
        call.resolve(result);
    }

    @PluginMethod
    public void deactivateInstallationIfGeneration(PluginCall call) {
        // Negative values are rejected like missing ones.
        Long expectedGeneration = PushInstallationHelper.optLongValue(call, "expectedGeneration");
        if (expectedGeneration == null || expectedGeneration < 0) {
            call.reject("expectedGeneration is required");
            return;
        }
        long newGeneration;
        boolean deactivated;
        synchronized (CallHelper.stateLock) {
            PushRegistrationState state = PushInstallationHelper.loadInstallationState(getContext());
            newGeneration = state.generation;
            deactivated = false;
            // Only a registered installation at the expected generation is deactivated; if bumping
            // the generation throws IllegalStateException, the result reports false with the old
            // generation.
            if (state.registered && PushInstallationHelper.isCurrentGeneration(state, expectedGeneration)) {
                try {
                    newGeneration = PushInstallationHelper.bumpLogoutGeneration(getContext());
                    NorvaDorUtils.clearPendingToken(getContext());
                    FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                    deactivated = true;
                } catch (IllegalStateException ignored) {
                }
            }
        }
        if (deactivated) {
            // The sync is only queued when the deactivation actually happened.
            PushTokenSyncWorker.enqueueSync(getContext(), newGeneration);
        }
        JSObject result = new JSObject();
        result.put("deactivated", deactivated);
        result.put("generation", newGeneration);
        call.resolve(result);
    }

    @PluginMethod
    public void setNotificationLocale(PluginCall call) {
        String locale = call.getString("locale");
        // The locale check ignores case, so "EN" and "Ru" pass.
        if (locale == null || (!"ru".equalsIgnoreCase(locale) && !"en".equalsIgnoreCase(locale))) {
            call.reject("locale must be ru or en");
            return;
        }
        PushRegistrationState state;
        try {
            synchronized (CallHelper.stateLock) {
                // An IllegalStateException from the helper rejects the call without enqueuing a
                // sync.
                state = PushInstallationHelper.setNotificationLocale(getContext(), locale);
            }
        } catch (IllegalStateException error) {
            call.reject("notification locale revision is unavailable");
            return;
        }
        // A backend sync is only needed when the installation is registered and has credentials to
        // send.
        if (state.registered && state.hasCredentials()) {
            PushTokenSyncWorker.enqueueSync(getContext(), state.generation);
        }
        JSObject result = new JSObject();
        result.put("notificationLocale", state.language);
        result.put("notificationLocaleRevision", state.localeRevision);
        result.put("applicationId", getContext().getPackageName());
        if (state.installationId != null) {
            result.put("installationId", state.installationId);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void getInstallation(PluginCall call) {
        PushRegistrationState state;
        synchronized (CallHelper.stateLock) {
            state = PushInstallationHelper.loadInstallationState(getContext());
        }
        JSObject result = new JSObject();
        // The installation id and credential are only exposed when the state has credentials.
        result.put("configured", state.hasCredentials());
        result.put("applicationId", getContext().getPackageName());
        if (state.hasCredentials()) {
            result.put("installationId", state.installationId);
            result.put("credential", state.credential);
        }
        result.put("registrationDesired", state.registered);
        result.put("generation", state.generation);
        result.put("notificationLocale", state.language);
        result.put("notificationLocaleRevision", state.localeRevision);
        call.resolve(result);
    }

    @PluginMethod
    public void deactivateInstallation(PluginCall call) {
        // A null or empty expected token skips the session check in deactivateInstallationState.
        String expectedAuthSession = call.getString("expectedAuthToken");
        DeactivationResult result = deactivateInstallationState(
                true, expectedAuthSession);
        JSObject json = new JSObject();
        json.put("generation", result.generation);
        json.put("deactivated", result.deactivated);
        json.put("authCredentialDeleted", result.authCredentialDeleted);
        json.put("applicationId", getContext().getPackageName());
        // The installation id and credential are returned only after a real deactivation, taken
        // from the state before it.
        if (result.deactivated && result.installationId != null && result.credential != null) {
            json.put("installationId", result.installationId);
            json.put("credential", result.credential);
        }
        call.resolve(json);
    }

    /**
     * Checks the caller's auth session, bumps the logout generation, clears the pending token and
     * stored auth tokens, disables Firebase auto-init, clears call runtime state and enqueues a
     * revoke sync; on a mismatch or a failed bump it returns deactivated=false with nothing
     * changed.
     */
    private DeactivationResult deactivateInstallationState(
            boolean includeCredentials, String expectedAuthSession) {
        String installationId;
        String credential;
        long generation;
        // With no deletion requested this reads as confirmed; both callers in this class pass
        // true.
        boolean authCredentialDeleted = !includeCredentials;
        synchronized (CallHelper.stateLock) {
            // Never destroy push credentials for a session that
            // the caller did not verify.
            PushRegistrationState previous
                    = PushInstallationHelper.loadInstallationState(getContext());
            installationId = previous.installationId;
            credential = previous.credential;
            // Both stores are checked; authSessionMatches treats a missing stored token as a
            // match, so only a present token that differs from the expected one blocks logout.
            if (expectedAuthSession != null && !expectedAuthSession.isEmpty()) {
                String actualSecure = getContext()
                        .getSharedPreferences(SECURE_AUTH_PREFS, Context.MODE_PRIVATE)
                        .getString(AUTH_TOKEN_KEY, null);
                String actualLegacy = getContext()
                        .getSharedPreferences(LEGACY_AUTH_PREFS, Context.MODE_PRIVATE)
                        .getString(AUTH_TOKEN_KEY, null);
                if (!authSessionMatches(expectedAuthSession, actualSecure)
                        || !authSessionMatches(expectedAuthSession, actualLegacy)) {
                    return new DeactivationResult(
                            previous.generation, false, false, null, null);
                }
            }
            try {
                // An installation that is already unregistered keeps its generation, so repeated
                // logouts do not keep bumping it.
                generation = previous.unregistered
                        ? previous.generation
                        : PushInstallationHelper.bumpLogoutGeneration(getContext());
            } catch (IllegalStateException error) {
                return new DeactivationResult(
                        previous.generation, false, false, null, null);
            }
            // Cleared so a token received in the logged-out session is not handed to the next
            // getPendingToken.
            NorvaDorUtils.clearPendingToken(getContext());
            if (includeCredentials) {
                boolean cleared = false;
                boolean legacyCleared = false;
                try {
                    // commit writes synchronously and reports success; an exception leaves the
                    // flag false, so authCredentialDeleted comes out false.
                    cleared = getContext()
                            .getSharedPreferences(
                                    SECURE_AUTH_PREFS, Context.MODE_PRIVATE)
                            .edit().remove(AUTH_TOKEN_KEY).commit();
                } catch (RuntimeException ignored) {
                }
                try {
                    legacyCleared = getContext()
                            .getSharedPreferences(
                                    LEGACY_AUTH_PREFS, Context.MODE_PRIVATE)
                            .edit().remove(AUTH_TOKEN_KEY).commit();
                } catch (RuntimeException ignored) {
                }
                authCredentialDeleted
                        = authCredentialDeletionConfirmed(true, cleared, legacyCleared);
            }
            // Turning auto-init off keeps Firebase from generating a new token after logout.
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        }
        // Clear the runtime call state left from the logged-out session.
        Context context = getContext();
        synchronized (CallHelper.stateLock) {
            CallAlertState registry = CallAlertState.instance;
            // The registry is locked while reset so no other holder sees it half cleared.
            synchronized (registry) {
                registry.reset();
                registry.recentCallIds.clear();
                CallKitPlugin.stopActiveCallProtectionForLogout(context);
            }
            CallRingingService.stopRingingService(context);
            Runnable ringTimeout = NorvaDorFirebaseMessagingService.callTimeout;
            if (ringTimeout != null) {
                // Removes the pending ring timeout from the main handler so it cannot fire for a
                // call that no longer exists.
                NorvaDorFirebaseMessagingService.mainHandler.removeCallbacks(ringTimeout);
                NorvaDorFirebaseMessagingService.callTimeout = null;
            }
            NotificationManager notifications
                    = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notifications != null) {
                notifications.cancel(1001);
                notifications.cancel(1002);
            }
            NotificationManager actionNotifications
                    = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (actionNotifications != null) {
                actionNotifications.cancel(3002);
            }
            synchronized (CallHelper.class) {
                // A negative stored handoff generation is clamped to 0; the handoff keeps its
                // generation but gets policy status 1 and loses its call id and answer time.
                long handoffGeneration = Math.max(0L, CallHelper.loadHandoffState(context).generation);
                SharedPreferences.Editor editor = context.getApplicationContext()
                        .getSharedPreferences("native_call_handoff", Context.MODE_PRIVATE).edit()
                        .putLong("generation", handoffGeneration)
                        .putString("status", CallStatusCodes.policyStatusName(1));
                editor.remove("call_id").remove("answered_at");
                if (!editor.commit()) {
                    // This exception leaves the method before enqueueSync, so no sync is queued
                    // for this logout.
                    throw new IllegalStateException("Native call handoff state was not persisted");
                }
            }
            WorkManager.getInstance(context.getApplicationContext())
                    .cancelUniqueWork("help-car-native-call-handoff");
            // apply clears the file asynchronously, unlike the commits above.
            context.getSharedPreferences("NorvaDorCalls", Context.MODE_PRIVATE).edit().clear().apply();
            // The id is read before the static fields are nulled so the call can still be recorded
            // as terminal.
            String lastCallId = NorvaDorFirebaseMessagingService.activeCallId;
            NorvaDorFirebaseMessagingService.activeCallId = null;
            NorvaDorFirebaseMessagingService.callerName = null;
            NorvaDorFirebaseMessagingService.callerId = null;
            NorvaDorFirebaseMessagingService.callType = null;
            NorvaDorFirebaseMessagingService.ringingStartedAt = 0L;
            NorvaDorFirebaseMessagingService.answeredAt = 0L;
            NorvaDorFirebaseMessagingService.callAnswered = false;
            if (lastCallId != null) {
                registry.recordTerminalCall(lastCallId, System.currentTimeMillis(), false, () -> { });
            }
            IncomingCallActivity.sendCallFinishedBroadcast(context, null);
        }
        // Runs outside the lock with the bumped or kept generation.
        PushTokenSyncWorker.enqueueSync(getContext(), generation);
        return new DeactivationResult(
                generation, true, authCredentialDeleted, installationId, credential);
    }

    /**
     * Example: expected "a" with actual null gives true; "a" with "b" gives false; an empty
     * expected value always gives true.
     */
    public static boolean authSessionMatches(String expected, String actual) {
        return expected == null || expected.isEmpty()
                || actual == null || actual.isEmpty()
                || expected.equals(actual);
    }

    /**
     * Example: requested with secure cleared but legacy not gives false; not requested gives true
     * whatever the flags are.
     */
    public static boolean authCredentialDeletionConfirmed(
            boolean requested, boolean secureCleared, boolean legacyCleared) {
        return !requested || (secureCleared && legacyCleared);
    }

    @PluginMethod
    public void unregisterInstallation(PluginCall call) {
        DeactivationResult deactivation = deactivateInstallationState(
                true, call.getString("expectedAuthToken")
        );
        // Without a deactivation no sync was queued, so retryScheduled is false.
        if (!deactivation.deactivated) {
            JSObject rejected = new JSObject();
            rejected.put("localTokenDeleted", false);
            rejected.put("retryScheduled", false);
            rejected.put("authCredentialDeleted", deactivation.authCredentialDeleted);
            call.resolve(rejected);
            return;
        }
        long expectedGeneration = deactivation.generation;
        // Tasks.await blocks, so the local token deletion runs on its own thread, and the call is
        // resolved from there.
        new Thread(() -> {
            boolean localDeleted = false;
            try {
                synchronized (CallHelper.pendingLock) {
                    boolean stillCurrent;
                    synchronized (CallHelper.stateLock) {
                        PushRegistrationState current
                                = PushInstallationHelper.loadInstallationState(getContext());
                        // The state is read again because another call may have re-activated or
                        // bumped the generation after deactivation; the token is then left alone.
                        stillCurrent = current.unregistered
                                && current.generation == expectedGeneration;
                    }
                    if (!stillCurrent) {
                        JSObject skipped = new JSObject();
                        skipped.put("localTokenDeleted", false);
                        skipped.put("retryScheduled", false);
                        call.resolve(skipped);
                        return;
                    }
                    // A timeout or failure throws and is caught below, leaving localDeleted false.
                    Tasks.await(
                            FirebaseMessaging.getInstance().deleteToken(),
                            LOCAL_DELETE_FOREGROUND_TIMEOUT_MS,
                            TimeUnit.MILLISECONDS
                    );
                    localDeleted = true;
                }
            } catch (Exception ignored) {
                // The sync worker retries the deletion.
            }
            JSObject result = new JSObject();
            result.put("localTokenDeleted", localDeleted);
            // True because deactivateInstallationState already enqueued the sync worker, which
            // repeats the deletion if needed.
            result.put("retryScheduled", true);
            result.put("authCredentialDeleted", deactivation.authCredentialDeleted);
            call.resolve(result);
        }, "PushTokenUnregister").start();
    }
}
