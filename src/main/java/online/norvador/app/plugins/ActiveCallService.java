/*
 * Keeps a foreground notification alive for the current call: microphone type for audio, and
 * camera plus microphone for video. Callers send a request id, a presentation generation and a
 * result receiver through startOrUpdate. onStartCommand checks these against the shared
 * CallAlertState while holding its lock, and goes foreground only if that state still shows the
 * same call at the same generation. Each accepted request sits in pendingAcks until acknowledge
 * removes it and sends code 1 or 0 to the receiver, and onDestroy answers any that are left with
 * 0. If an update fails, the service tries to bring back the previous call's notification, and
 * otherwise leaves the foreground and stops itself.
 */
package online.norvador.app.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;

import java.util.HashMap;

import online.norvador.app.MainActivity;
import online.norvador.app.R;

public final class ActiveCallService extends Service {
    private static final String TAG = "ActiveCallService";
    private static final String CHANNEL_ID = "active_calls";
    private static final int NOTIFICATION_ID = 2002;

    /**
     * Keyed by request id. An entry exists from acceptance until acknowledge removes it, so a
     * second start with the same id is refused while the first is pending, and onDestroy can fail
     * the entries that remain.
     */
    private final HashMap<String, ReceiverRequest> pendingAcks = new HashMap<>();

    /**
     * These describe the call the notification protects now. onStartCommand copies them before an
     * update so that a failed update can restore them.
     */
    private boolean isForeground;
    private String foregroundCallId;
    private String foregroundCallType;
    /**
     * Start time for the notification chronometer. It is set only when zero and reset only in
     * onDestroy, so switching to another call keeps the original start time.
     */
    private long activeSince;

    /**
     * The call type is passed through CallHelper.normalizeCallType before it is put in the intent.
     * From Android 8 the service is started with startForegroundService, which obliges it to call
     * startForeground soon; that is why rejected requests still pass through stopUnprotected.
     */
    public static void startOrUpdate(Context context, String callId, String callType, String requestId,
            long presentationGeneration, ActiveCallProtectionCallback acknowledgement) {
        Intent intent = new Intent(context, ActiveCallService.class)
                .setAction("online.norvador.app.action.START_OR_UPDATE_ACTIVE_CALL")
                .putExtra("call_id", callId)
                .putExtra("request_id", requestId)
                .putExtra("presentation_generation", presentationGeneration)
                .putExtra("acknowledgement", acknowledgement)
                .putExtra("call_type", CallHelper.normalizeCallType(callType));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        // stopService leads to onDestroy, which fails pending acknowledgements and removes the
        // notification.
        context.stopService(new Intent(context, ActiveCallService.class));
    }

    // CallKitPlugin's names for startOrUpdate and stop.
    public static void startActiveCall(Context context, String callId, String callType, String requestId,
            long presentationGeneration, ActiveCallProtectionCallback acknowledgement) {
        startOrUpdate(context, callId, callType, requestId, presentationGeneration, acknowledgement);
    }

    public static void stopActiveCall(Context context) {
        stop(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action stops the service only when it is not already
        // protecting a call, so an existing call keeps its notification.
        if (intent == null || !"online.norvador.app.action.START_OR_UPDATE_ACTIVE_CALL".equals(intent.getAction())) {
            if (!isForeground) stopSelf(startId);
            return START_NOT_STICKY;
        }

        String requestId = intent.getStringExtra("request_id");
        String callId = intent.getStringExtra("call_id");
        String callType = intent.getStringExtra("call_type");
        // The default of -1 marks a missing generation; any negative value is refused below.
        long generation = intent.getLongExtra("presentation_generation", -1L);
        ResultReceiver acknowledgement;
        // From Android 13 the typed lookup is used; the extra is read back as a ResultReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            acknowledgement = IntentCompat.getParcelableExtra(intent, "acknowledgement", ResultReceiver.class);
        } else {
            acknowledgement = intent.getParcelableExtra("acknowledgement");
        }

        // A request counts as invalid if its request id is null or blank, its receiver is missing,
        // or its generation is negative. If a receiver exists it still gets code 0, and an already
        // protected call is left running.
        if (requestId == null || requestId.trim().isEmpty() || acknowledgement == null || generation < 0L) {
            Log.e(TAG, "Active call start request has no acknowledgement channel");
            if (acknowledgement != null) {
                sendAcknowledgement(acknowledgement, 0,
                        requestId, callId, callType, "Invalid active call protection request");
            }
            if (!isForeground) stopUnprotected(callId, callType, startId);
            return START_NOT_STICKY;
        }
        // A duplicate is answered with 0 directly, so the original request's pending entry stays
        // untouched.
        if (pendingAcks.containsKey(requestId)) {
            sendAcknowledgement(acknowledgement, 0,
                    requestId, callId, callType, "Duplicate active call protection request");
            return START_NOT_STICKY;
        }

        // A null call id is stored as "", and that value reaches the acknowledgements and
        // foregroundCallId.
        ReceiverRequest pending = new ReceiverRequest(acknowledgement, requestId,
                callId == null ? "" : callId, callType);
        pendingAcks.put(requestId, pending);
        // Snapshot of the current foreground call, used by the restore path in the catch block.
        boolean previousForeground = isForeground;
        String previousCallId = foregroundCallId;
        String previousCallType = foregroundCallType;
        try {
            String normalizedCallType = CallHelper.normalizeCallType(callType);

            boolean active;
            // The check and start.run() happen while the state's monitor is held, so code that
            // also synchronizes on it cannot change the phase, id or version between the check and
            // going foreground.
            CallAlertState state = CallAlertState.instance;
            // Moves the service to the foreground for the current call
            Runnable start = () -> {
                if (activeSince == 0L) {
                    activeSince = System.currentTimeMillis();
                }
                Notification notification = buildNotification(callId, normalizedCallType);
                // Only an exact "video" adds the camera type. Any other value, including null,
                // uses microphone alone.
                int serviceType = "video".equals(normalizedCallType)
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                // From Android 10 the typed ServiceCompat overload is used; older versions use the
                // plain startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, serviceType);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, serviceType);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                // The fields change only after startForeground returns. If it throws, they still
                // hold the previous call for the restore.
                isForeground = true;
                foregroundCallId = pending.callId;
                foregroundCallType = normalizedCallType;
            };
            synchronized (state) {
                String normalizedId = CallAlertState.normalizeId(callId);
                // A call id that normalizes to null is compared as "__outgoing_active__". It then
                // matches only when state.activeCallId holds that same string.
                if (normalizedId == null) normalizedId = "__outgoing_active__";
                // All three must hold: activePhase is 3, the ids match, and stateVersion equals
                // the request generation. Example: a request carrying generation 4 while
                // stateVersion is already 5 is refused as stale.
                active = state.activePhase == 3
                        && normalizedId.equals(state.activeCallId)
                        && state.stateVersion == generation;
                if (active) start.run();
            }

            if (!active) {
                // A stale request gets 0. If another call was already protected, its notification
                // stays.
                acknowledge(0, requestId,
                        pending.callId, normalizedCallType,
                        "Active call presentation is no longer current");
                if (!isForeground) stopUnprotected(callId, callType, startId);
                return START_NOT_STICKY;
            }

            Log.i(TAG, "Active call foreground protection started");
            // Code 1 is the only success result.
            acknowledge(1, requestId,
                    pending.callId, normalizedCallType, "Active call protection started");
        } catch (RuntimeException exception) {
            // Only the exception's class name is logged.
            Log.e(TAG, "Unable to start active call foreground protection: "
                    + exception.getClass().getSimpleName());
            // This failure reply carries the call type as received, not the normalized one.
            acknowledge(0, requestId,
                    pending.callId, pending.callType,
                    "Active call protection is unavailable");
            // If the service had been foreground with a known type, it rebuilds that call's
            // notification and returns while staying alive.
            if (previousForeground && previousCallType != null) {
                try {
                    Notification notification = buildNotification(previousCallId,
                            previousCallType);
                    String restoredCallType = CallHelper.normalizeCallType(previousCallType);
                    int serviceType = "video".equals(restoredCallType)
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                            : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, serviceType);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, serviceType);
                    } else {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                    isForeground = true;
                    foregroundCallId = previousCallId;
                    foregroundCallType = previousCallType;
                    Log.i(TAG, "Previous active call foreground protection restored");
                    return START_NOT_STICKY;
                } catch (RuntimeException restoreException) {
                    Log.e(TAG, "Unable to restore active call foreground protection: "
                            + restoreException.getClass().getSimpleName());
                }
            }
            // The restore was not possible or did not apply, so the notification is dropped before
            // stopping.
            if (isForeground) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                isForeground = false;
                foregroundCallId = null;
                foregroundCallType = null;
            }
            // stopSelf(startId) stops the service only if no later start request has arrived.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Stops the service when it protects no call. Started through startForegroundService, it must
     * still call startForeground first, so from Android 8 it goes foreground and leaves at once.
     */
    private void stopUnprotected(String callId, String callType, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(callId, callType),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers only use start and stop intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel name and description are in English or Russian, based on the saved
            // notification locale. Creating a channel again with the same id only updates its
            // text.
            boolean english = PushInstallationHelper.loadNotificationLocale(this).english;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    english ? "Active calls" : "Активные звонки", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(english
                    ? "Notification shown during an active audio or video call"
                    : "Уведомление во время активного аудио- или видеозвонка");
            channel.setShowBadge(false);
            channel.enableVibration(false);
            // Low importance with no sound, vibration or badge, so the ongoing notification stays
            // silent.
            channel.setSound(null, null);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The loop walks a copy because acknowledge removes entries from pendingAcks.
        for (ReceiverRequest pending : new HashMap<>(pendingAcks).values()) {
            acknowledge(0, pending.requestId,
                    pending.callId, pending.callType,
                    "Active call protection stopped before acknowledgement");
        }
        if (isForeground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            isForeground = false;
            foregroundCallId = null;
            foregroundCallType = null;
        }
        // Reset so the next protected call starts a new chronometer.
        activeSince = 0L;
        Log.i(TAG, "Active call foreground protection stopped");
        super.onDestroy();
    }

    private void acknowledge(int resultCode, String requestId, String callId,
            String callType, String message) {
        // Removing the entry before sending means each pending request is answered at most once.
        // Ids that are unknown or already answered are ignored.
        ReceiverRequest pending = pendingAcks.remove(requestId);
        if (pending == null) return;
        sendAcknowledgement(pending.receiver, resultCode, pending.requestId, callId,
                callType, message);
    }

    /**
     * Delivery errors are logged and not rethrown, so a broken receiver cannot break the service's
     * state changes. A null call id is sent as "".
     */
    public static void sendAcknowledgement(
            ResultReceiver acknowledgement,
            int resultCode,
            String requestId,
            String callId,
            String callType,
            String message) {
        Bundle payload = new Bundle();
        payload.putString("request_id", requestId);
        payload.putString("call_id", callId == null ? "" : callId);
        payload.putString("call_type", callType);
        payload.putString("message", message);
        try {
            acknowledgement.send(resultCode, payload);
        } catch (RuntimeException exception) {
            Log.e(TAG, "Unable to deliver active call acknowledgement: "
                    + exception.getClass().getSimpleName());
        }
    }

    private Notification buildNotification(String callId, String callType) {
        // Tapping the notification opens MainActivity with the OPEN_ACTIVE_CALL action and the
        // call id. The flags make it reuse the running activity at the top instead of stacking a
        // new one.
        Intent open = new Intent(this, MainActivity.class)
                .setAction("online.norvador.app.action.OPEN_ACTIVE_CALL")
                .putExtra("call_id", callId == null ? "" : callId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Because the request code is fixed and FLAG_UPDATE_CURRENT is set, each build replaces
        // the extras of the same PendingIntent.
        PendingIntent intent = PendingIntent.getActivity(this, 2002, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean english = PushInstallationHelper.loadNotificationLocale(this).english;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        // The check here ignores case, so "Video" gets the video title, while the service type
        // above needs an exact "video".
        builder.setContentTitle("video".equalsIgnoreCase(callType)
                ? (english ? "Video call in progress" : "Идёт видеозвонок")
                : (english
                        ? "Voice call in progress"
                        : "Идёт аудиозвонок"));
        builder.setContentText(english
                ? "Tap to return to the call"
                : "Нажмите, чтобы вернуться к звонку");
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        builder.setContentIntent(intent);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        // Combined with the chronometer, the notification shows the time elapsed since
        // activeSince.
        builder.setWhen(activeSince);
        builder.setUsesChronometer(true);
        // Asks for the notification to show at once rather than after the system's
        // foreground-service delay.
        builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        return builder.build();
    }
}
