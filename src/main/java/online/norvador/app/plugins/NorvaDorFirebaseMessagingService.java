/*
 * Receives Firebase data messages and turns them into call handling or chat notifications, and
 * keeps the static state of the one call currently tracked. onMessageReceived checks the push
 * session under CallHelper.stateLock, then sends incoming-call payloads to handleIncomingCall,
 * server end and cancel signals to endCall, and everything else to showRegularNotification. The
 * call-finishing paths declineCall, endCall and expireCall first ask CallAlertState whether the
 * call may still be finished, then clear the shared call fields under the same lock and record an
 * entry in a capped call history in SharedPreferences. Regular pushes take localized text from a
 * bundled JSON asset and may fetch a chat message preview over the network. They merge it into a
 * per-conversation messaging-style notification that is posted only after the session is checked
 * again.
 */
package online.norvador.app.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.work.WorkManager;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.JSObject;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import callbacks.EndNativeAlert;
import app.dispatch.CallTimeoutRunnable;
import presentation.ConversationPresentation;
import app.color.TaskRunnable;
import app.work.DispatchRunnable;

import online.norvador.app.IncomingCallActivity;
import online.norvador.app.MainActivity;
import online.norvador.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom Firebase Messaging Service with native call notification support.
 * Handles different message types with appropriate notifications.
 */
public class NorvaDorFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "NorvaDorFCM";

    // Channel IDs
    private static final String CHANNEL_MESSAGES = "roadhelp_channel";
    /**
     * Channel IDs passed to the NotificationCompat builders: the messages ID for regular and chat
     * pushes, and this one for the missed-call notification built in handleMissedCall.
     */
    private static final String CHANNEL_MISSED = "missed_calls";

    public static CallTimeoutRunnable callTimeout;

    // Call state tracking
    public static String activeCallId;
    /**
     * Fields describing the single tracked call, where a null activeCallId means none. Every reset
     * in this class happens under CallHelper.stateLock and clears all of these fields together.
     */
    public static String callerId;
    public static String callerName;
    public static String callType;
    /**
     * Epoch milliseconds, with 0 meaning not set. endCall measures a duration from answeredAt only
     * when it is positive and callAnswered is true.
     */
    public static long ringingStartedAt;
    public static long answeredAt;

    public static final String API_BASE_URL = ApiConfig.API_BASE_URL;

    /**
     * Main-looper handler that handleIncomingCall uses to run the foreground call UI dispatch on
     * the UI thread, because FCM delivers messages on a worker thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * callAnswered decides whether endCall records a call as completed or missed. foreground is
     * volatile because the messaging worker thread reads it. When true, incoming calls go straight
     * to the UI and regular pushes produce no system notification.
     */
    public static boolean callAnswered = false;
    public static volatile boolean foreground = false;

    // ==================== CALL MANAGEMENT METHODS ====================

    public static boolean declineCall(Context context, String callId, String declinedCallerId, String declinedCallerName) {
        // Returns false and does nothing else when CallAlertState.runIfUnclaimed refuses the call.
        // Otherwise the alert is ended through the EndNativeAlert passed in, and the tracked
        // fields are cleared if callId is the active call. Listeners then get a rejected event and
        // a declined history entry is written.
        android.util.Log.i(TAG, "❌ ═══════════════════════════════════════");
        android.util.Log.i(TAG, "❌ ЗВОНОК ОТКЛОНЁН");
        android.util.Log.i(TAG, "❌ ═══════════════════════════════════════");
        String declinedCallType;
        synchronized (CallHelper.stateLock) {
            CallAlertState alertState = CallAlertState.instance;
            if (!alertState.runIfUnclaimed(callId, System.currentTimeMillis(), new EndNativeAlert(context, 3))) {
                android.util.Log.i(TAG, "⏭️ Stale decline ignored");
                return false;
            }
            // Read before the reset below, which nulls callType when this is the active call.
            declinedCallType = callType;
            if (callId != null && callId.equals(activeCallId)) {
                String clearedCallId = activeCallId;
                activeCallId = null;
                callerId = null;
                callerName = null;
                callType = null;
                ringingStartedAt = 0L;
                answeredAt = 0L;
                callAnswered = false;
                if (clearedCallId != null) {
                    alertState.dismiss(clearedCallId);
                }
            }
            // Sent inside the locked section right after the state is cleared. endCall instead
            // leaves this event to its caller.
            notifyCallAction(callId, "rejected");
        }
        // Runs after stateLock is released. The entry uses the type snapshotted above and the
        // caller details passed in, not the cleared fields.
        saveCallHistory(context, declinedCallerId, declinedCallerName, declinedCallType, callId, "declined", 0L);
        // Runs on its own thread, so declineCall returns without waiting for it.
        new Thread(new TaskRunnable(21, context, callId)).start();
        return true;
    }

    /**
     * Finishes a call that the server ended or cancelled. recordTerminalCall decides whether this
     * end is stale and is told whether callId is the tracked call. No CALL_ENDED event is sent
     * here, so the callers in onMessageReceived send it with their own reason.
     */
    public static boolean endCall(NorvaDorFirebaseMessagingService service, String callId) {
        boolean wasAnswered;
        long duration;
        String endedCallerId;
        String endedCallerName;
        String endedCallType;
        synchronized (CallHelper.stateLock) {
            boolean isActiveCall = callId != null && callId.equals(activeCallId);
            CallAlertState alertState = CallAlertState.instance;
            if (!alertState.recordTerminalCall(callId, System.currentTimeMillis(), isActiveCall,
                    new EndNativeAlert(service, 3))) {
                android.util.Log.i(TAG, "⏭️ Stale call end ignored");
                return false;
            }
            // Values are snapshotted under the lock because the reset below nulls them, and only
            // for the tracked call. Duration counts only answered calls with a recorded answer
            // time; otherwise it is 0 and the call is logged as missed.
            wasAnswered = isActiveCall && callAnswered;
            if (wasAnswered && answeredAt > 0L) {
                duration = System.currentTimeMillis() - answeredAt;
            } else {
                duration = 0L;
            }
            endedCallerId = isActiveCall ? callerId : null;
            endedCallerName = isActiveCall ? callerName : null;
            endedCallType = isActiveCall ? callType : null;
            if (callId != null && callId.equals(activeCallId)) {
                String clearedCallId = activeCallId;
                activeCallId = null;
                callerId = null;
                callerName = null;
                callType = null;
                ringingStartedAt = 0L;
                answeredAt = 0L;
                callAnswered = false;
                if (clearedCallId != null) {
                    alertState.dismiss(clearedCallId);
                }
            }
        }
        // For example, a call answered 65,000 ms before this point logs and stores 1:05. A call
        // that is not tracked here gets null caller fields, a missed status and 0:00.
        String formattedDuration = formatDuration(duration);
        android.util.Log.i(TAG, "📞 ═══════════════════════════════════════");
        android.util.Log.i(TAG, "📞 ЗВОНОК ЗАВЕРШЁН");
        android.util.Log.i(TAG, "📞 Длительность: " + formattedDuration);
        android.util.Log.i(TAG, "📞 ═══════════════════════════════════════");
        saveCallHistory(service, endedCallerId, endedCallerName, endedCallType, callId,
                wasAnswered ? "completed" : "missed", duration);
        return true;
    }

    /**
     * Gives h:mm:ss from one hour up, m:ss from one minute up, else 0:ss. Example: 3,725,000 ms
     * gives hours 1, minutes 62 % 60 = 2 and seconds 3725 % 60 = 5, so 1:02:05. 999 ms gives 0:00
     * because the TimeUnit conversions truncate.
     */
    public static String formatDuration(long durationMs) {
        TimeUnit unit = TimeUnit.MILLISECONDS;
        long seconds = unit.toSeconds(durationMs);
        long minutes = unit.toMinutes(durationMs);
        long hours = unit.toHours(durationMs);
        if (hours > 0L) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes % 60L, seconds % 60L);
        }
        if (minutes > 0L) {
            return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds % 60L);
        }
        return String.format(Locale.getDefault(), "0:%02d", seconds);
    }

    /**
     * Forwards a CALL_ENDED event with the given reason to the CallKit plugin. It quietly does
     * nothing when getInstance returns null.
     */
    public static void notifyCallAction(String callId, String reason) {
        CallKitPlugin plugin = CallKitPlugin.getInstance();
        if (plugin == null) return;

        JSObject data = new JSObject();
        data.put("action", "CALL_ENDED");
        data.put("callId", callId);
        data.put("reason", reason);
        plugin.notifyCallEvent("callAction", data);
    }

    /**
     * Runs the task while holding stateLock, and only if the stored installation state counts as
     * an active session. The check and the task therefore cannot interleave with other code that
     * takes the same lock. Returns whether the task ran.
     */
    public static boolean runIfSessionActive(Context context, Runnable runnable) {
        synchronized (CallHelper.stateLock) {
            if (CallHelper.isSessionActive(PushInstallationHelper.loadInstallationState(context))) {
                runnable.run();
                return true;
            }
        }
        return false;
    }

    /**
     * Prepends one entry to the JSON array stored under call_history. A JSONException, for example
     * from corrupt stored JSON, is logged and the stored array stays unchanged.
     */
    public static void saveCallHistory(Context context, String callerId, String callerName, String callType,
            String callId, String status, long durationMs) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("norvador_calls", Context.MODE_PRIVATE);
            String historyJson = prefs.getString("call_history", "[]");
            JSONArray history = new JSONArray(historyJson);
            JSONObject entry = new JSONObject();
            entry.put("id", callId);
            entry.put("caller_id", callerId);
            entry.put("caller_name", callerName);
            entry.put("call_type", callType);
            entry.put("status", status);
            entry.put("duration_ms", durationMs);
            entry.put("duration_formatted", formatDuration(durationMs));
            entry.put("timestamp", System.currentTimeMillis());
            // date is a display string in the device locale. timestamp is the field
            // countMissedCalls compares against its 24-hour window.
            entry.put("date", new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date()));
            // Newest entry first, keep at most 100 entries
            JSONArray updated = new JSONArray();
            updated.put(entry);
            // Copies at most 99 older entries after the new one. A stored array of 150 becomes the
            // new entry plus the first 99, so the 51 oldest are dropped.
            for (int i = 0; i < Math.min(history.length(), 99); i++) {
                updated.put(history.get(i));
            }
            // apply() writes to disk asynchronously but updates the in-memory value at once, so a
            // read that follows, such as countMissedCalls, already sees the new entry.
            prefs.edit().putString("call_history", updated.toString()).apply();
            android.util.Log.i(TAG, "📝 Call saved to history: " + status + " (" + formatDuration(durationMs) + ")");
        } catch (JSONException e) {
            android.util.Log.e(TAG, "❌ Failed to save call to history", e);
        }
    }

    /**
     * Marks the call as timed out if CallAlertState still lets it be finished. It then clears a
     * persisted handoff record for this call, cancels the handoff work, resets the tracked call
     * and sends a timeout event. It returns false and changes nothing when runIfUnclaimed refuses.
     */
    public static boolean expireCall(Context context, String callId) {
        synchronized (CallHelper.stateLock) {
            CallAlertState alertState = CallAlertState.instance;
            if (alertState.runIfUnclaimed(callId, System.currentTimeMillis(), new EndNativeAlert(context, 4))) {
                boolean handoffCleared = false;
                // The handoff record is read and rewritten under the CallHelper class lock nested
                // inside stateLock. Code that synchronizes on CallHelper.class never sees a
                // half-written record.
                synchronized (CallHelper.class) {
                    CallHandoffState handoff = CallHelper.loadHandoffState(context);
                    if (handoff.matches(callId)) {
                        // A negative stored generation is clamped to 0 when it is written back.
                        long generation = Math.max(0L, handoff.generation);
                        SharedPreferences.Editor editor = context.getApplicationContext()
                                .getSharedPreferences("native_call_handoff", Context.MODE_PRIVATE).edit().putLong("generation", generation)
                                .putString("status", CallStatusCodes.policyStatusName(1));
                        editor.remove("call_id").remove("answered_at");
                        // commit() writes synchronously. If the write fails, the exception leaves
                        // expireCall and both monitors are released as it unwinds.
                        if (!editor.commit()) {
                            throw new IllegalStateException("Native call handoff state was not persisted");
                        }
                        handoffCleared = true;
                    }
                }
                // Work is cancelled only when this call's record was cleared, so a handoff that
                // belongs to a different call keeps its job.
                if (handoffCleared) {
                    Context applicationContext = context.getApplicationContext();
                    WorkManager.getInstance(applicationContext).cancelUniqueWork("help-car-native-call-handoff");
                }
                if (callId != null && callId.equals(activeCallId)) {
                    String clearedCallId = activeCallId;
                    activeCallId = null;
                    callerId = null;
                    callerName = null;
                    callType = null;
                    ringingStartedAt = 0L;
                    answeredAt = 0L;
                    callAnswered = false;
                    if (clearedCallId != null) {
                        alertState.dismiss(clearedCallId);
                    }
                }
                // Sent whenever the claim check passed, even when callId was not the tracked call.
                notifyCallAction(callId, "timeout");
                return true;
            }
        }
        return false;
    }

    /**
     * Entry point for every FCM message. Delivered priority is derived first and used only for
     * logging. With no delivered priority and google.priority_reduced equal to 1 it stays normal.
     * Otherwise google.priority is the fallback: high gives high, normal stays normal, and
     * anything else, including a missing value, is unknown.
     */
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        final Map<String, String> data = remoteMessage.getData();
        Bundle bundle = remoteMessage.toIntent().getExtras();
        // Delivered priority: 1 = high, 2 = normal, 0 = unknown
        int priority = RemoteMessage.PRIORITY_NORMAL;
        String deliveredPriority = bundle.getString("google.delivered_priority");
        if (deliveredPriority != null || !"1".equals(bundle.getString("google.priority_reduced"))) {
            if (deliveredPriority == null) {
                deliveredPriority = bundle.getString("google.priority");
            }
            if ("high".equals(deliveredPriority)) {
                priority = RemoteMessage.PRIORITY_HIGH;
            } else if (!"normal".equals(deliveredPriority)) {
                priority = RemoteMessage.PRIORITY_UNKNOWN;
            }
        }
        android.util.Log.i(TAG, "📨 FCM message received (payloadKeys=" + data.size()
                + ", priority=" + priority + ", foreground=" + foreground + ")");

        // Only data entries are handled here, so a message that carries none is logged and
        // dropped.
        if (data.isEmpty()) {
            android.util.Log.w(TAG, "⚠️ Empty data payload");
            return;
        }

        // The rest of the routing runs under stateLock, including the regular-notification path.
        // Handlers called from here take the lock again, which Java's reentrant monitors allow on
        // the same thread.
        synchronized (CallHelper.stateLock) {
        if (PushInstallationHelper.loadInstallationState(this).unregistered) {
            android.util.Log.w(TAG, "⏭️ FCM payload rejected: push session inactive");
            return;
        }

        String type = data.get("type");

        android.util.Log.i(TAG, "📋 Message type: " + type);

        // Duplicate call notification types are ignored
        if ("call_incoming".equals(type) || "call_video".equals(type)) {
            android.util.Log.i(TAG, "⏭️ Ignoring duplicate call notification type: " + type);
            return;
        }

        // Handle call-related messages
        if ("incoming_call".equals(type) || "video_call".equals(type)) {
            handleIncomingCall(data);
        } else if ("call_ended".equals(type)) {
            // Server signals call ended - dismiss notification if still showing
            String callId = data.get("call_id");
            android.util.Log.i(TAG, "📞 Call ended by server");
            // A false result means endCall refused this end. The broadcast and the event are then
            // skipped.
            if (!endCall(this, callId)) {
                android.util.Log.i(TAG, "⏭️ Ignoring stale call-ended push");
                return;
            }
            // Tells an open call screen to close, then reports the reason ended to JS listeners.
            IncomingCallActivity.sendCallFinishedBroadcast(this, callId);
            notifyCallAction(callId, "ended");
        } else if ("call_cancelled".equals(type)) {
            // Caller cancelled before answer
            String callId = data.get("call_id");
            android.util.Log.i(TAG, "❌ Call cancelled by caller");
            if (!endCall(this, callId)) {
                android.util.Log.i(TAG, "⏭️ Ignoring stale call-cancelled push");
                return;
            }
            // Same sequence as call_ended, except that listeners receive the reason cancelled.
            IncomingCallActivity.sendCallFinishedBroadcast(this, callId);
            notifyCallAction(callId, "cancelled");
        } else {
            // Regular message - show notification
            remoteMessage.getNotification();
            showRegularNotification(data);
        }
        }
    }

    /**
     * Saves the new token and schedules a sync tagged with the installation generation. For an
     * unregistered installation the token is dropped. State is read and the token saved under
     * stateLock, while the worker enqueue and the plugin callback happen after the lock is
     * released.
     */
    @Override
    public final void onNewToken(String token) {
        android.util.Log.i(TAG, "🔑 New FCM token received");
        final long generation;
        final boolean scheduleSync;
        synchronized (CallHelper.stateLock) {
            PushRegistrationState state = PushInstallationHelper.loadInstallationState(this);
            if (state.unregistered) {
                scheduleSync = false;
                // Placeholder only, because generation is not used when scheduleSync is false.
                generation = -1L;
            } else {
                NorvaDorUtils.savePendingToken(this, token);
                generation = state.generation;
                scheduleSync = true;
            }
        }
        if (scheduleSync) {
            PushTokenSyncWorker.enqueueSync(this, generation);
            PushNotificationsPlugin.onNewToken(token);
        }
    }

    /**
     * Creates the incoming-call and missed-call channels, labelled in English or Russian according
     * to the stored notification locale. Below Android 8 there are no channels and nothing
     * happens. Android keeps user-changed settings when a channel with an existing ID is created
     * again.
     */
    public final void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);

            boolean en = PushInstallationHelper.loadNotificationLocale(this).english;

            // Incoming call notification-only fallback
            NotificationChannel callsChannel = NotificationSetup.createIncomingCallsChannel(
                    en ? "Incoming calls" : "Входящие звонки");
            callsChannel.setDescription(en ? "Notifications for incoming calls" : "Уведомления о входящих звонках");
            NotificationSetup.enableLightsOn(callsChannel);
            NotificationSetup.setLightGreen(callsChannel);
            callsChannel.enableVibration(true);
            // Ringtone URI plus the audio attributes from CallRingingService make the channel ring
            // like a phone call. A channel's sound cannot be changed by the app once the channel
            // exists.
            callsChannel.setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE),
                    CallRingingService.buildRingtoneAttributes());
            NotificationSetup.setLockscreenPublic(callsChannel);
            NotificationSetup.setBypassDnd(callsChannel);
            nm.createNotificationChannel(callsChannel);
            android.util.Log.i(TAG, "✅ Notification-only call fallback channel ensured");

            // Missed calls channel
            NotificationChannel missedChannel = NotificationSetup.createMissedCallsChannel(
                    en ? "Missed calls" : "Пропущенные звонки");
            missedChannel.setDescription(en ? "Notifications for missed calls" : "Уведомления о пропущенных звонках");
            NotificationSetup.enableLightsOn(missedChannel);
            NotificationSetup.setLightRed(missedChannel);
            nm.createNotificationChannel(missedChannel);
            android.util.Log.i(TAG, "✅ Missed call notification channel ensured");
        }
    }

    /**
     * Count missed calls from SharedPreferences call history.
     */
    public final int countMissedCalls() {
        // Counts history entries with status missed whose timestamp falls within the last 24
        // hours. Entries without a timestamp read as 0 and are never counted.
        try {
            android.content.SharedPreferences prefs =
                getSharedPreferences("norvador_calls", Context.MODE_PRIVATE);
            String historyJson = prefs.getString("call_history", "[]");
            JSONArray history = new JSONArray(historyJson);

            // Count missed calls from the last 24 hours
            long oneDayAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
            int count = 0;
            for (int i = 0; i < history.length(); i++) {
                JSONObject entry = history.getJSONObject(i);
                if ("missed".equals(entry.optString("status"))
                        && entry.optLong("timestamp", 0) > oneDayAgo) {
                    count++;
                }
            }
            return count;
        } catch (org.json.JSONException e) {
            return 1; // Default to 1 on error
        }
    }

    /**
     * Handle incoming call push: validate it, claim it and hand it to the presentation task.
     */
    public final void handleIncomingCall(Map<String, String> data) {
        String incomingCallerId = data.get("caller_id");
        String incomingCallerName = data.get("caller_name");
        String incomingCallType = data.get("call_type");
        String incomingCallId = data.get("call_id");
        String timestamp = data.get("timestamp");
        String expiresAt = data.get("expires_at");
        // Rules: call_id must be non-blank, and timestamp must parse as a positive long between 5
        // s in the future and 35 s in the past. expires_at, when present, must parse and be no
        // more than 5 s behind now. Example: now 100,000 and timestamp 60,000 differ by 40,000,
        // which exceeds 35,000 and gives stale_timestamp.
        long now = System.currentTimeMillis();
        String rejectReason = null;
        if (incomingCallId == null || incomingCallId.trim().isEmpty()) rejectReason = "missing_call_id";
        else {
            Long sentAt = NorvaDorUtils.parsePositiveLong(timestamp);
            if (sentAt == null) rejectReason = "invalid_timestamp";
            else if (sentAt - now > 5_000L) rejectReason = "future_timestamp";
            else if (now - sentAt > 35_000L) rejectReason = "stale_timestamp";
            else if (expiresAt != null && !expiresAt.trim().isEmpty()) {
                Long deadline = NorvaDorUtils.parsePositiveLong(expiresAt);
                if (deadline == null) rejectReason = "invalid_expiry";
                else if (now > deadline + 5_000L) rejectReason = "expired";
            }
        }
        if (rejectReason != null) {
            android.util.Log.w(TAG, "⏭️ Incoming call push rejected: " + rejectReason);
            return;
        }
        // Checked before claiming, so a repeat push for the call already tracked stops here
        // without touching CallAlertState.
        if (incomingCallId.equals(activeCallId)) {
            android.util.Log.i(TAG, "⏭️ Duplicate incoming call push ignored");
            return;
        }
        CallAlertState alertState = CallAlertState.instance;
        // claimIncoming decides whether this push may present. The returned claim is later passed
        // back to confirmPresentation together with the task.
        PresentationClaim decision = alertState.claimIncoming(System.currentTimeMillis(), incomingCallId);
        if (!decision.claimed) {
            android.util.Log.i(TAG, "⏭️ Incoming call native presentation suppressed: " + decision.reason);
            return;
        }
        // The caller name is localized, and the call type falls back to audio when it is missing
        // or empty.
        String localizedCallerName = PushInstallationHelper.loadNotificationLocale(this).callerName(incomingCallerName);
        String resolvedCallType = incomingCallType == null || incomingCallType.isEmpty() ? "audio" : incomingCallType;

        android.util.Log.i(TAG, "📞 ═══════════════════════════════════════");
        android.util.Log.i(TAG, "📞 ВХОДЯЩИЙ ЗВОНОК");
        android.util.Log.i(TAG, "📞 Тип: " + resolvedCallType);
        android.util.Log.i(TAG, "📞 Call metadata received");
        android.util.Log.i(TAG, "📞 ═══════════════════════════════════════");

        // Checks the session again under the lock after claiming. When unregistered, the claim is
        // finished with a no-op runnable instead of being presented.
        synchronized (CallHelper.stateLock) {
            if (PushInstallationHelper.loadInstallationState(this).unregistered) {
                alertState.finishIfActive(incomingCallId, new NoOpRunnable());
                android.util.Log.w(TAG, "⏭️ Incoming call rejected at presentation gate");
                return;
            }
            // A false result means the claim changed between claimIncoming and this point, and
            // nothing further is shown for this push.
            if (!alertState.confirmPresentation(decision, new IncomingCallTask(this, incomingCallId, incomingCallerId,
                    localizedCallerName, resolvedCallType, decision, 1))) {
                android.util.Log.i(TAG, "⏭️ Incoming call claim changed before service enqueue");
                return;
            }
        }
        // Separate locked section that checks the session once more. A foreground app then gets
        // the call UI through the main-thread handler, while a background app waits for the
        // notification action.
        synchronized (CallHelper.stateLock) {
            if (PushInstallationHelper.loadInstallationState(this).unregistered) {
                android.util.Log.w(TAG, "⏭️ Incoming call UI rejected after logout");
                return;
            }
            if (foreground) {
                mainHandler.post(new DispatchRunnable(incomingCallId, incomingCallerId, localizedCallerName, resolvedCallType, 7));
            } else {
                android.util.Log.i(TAG, "📲 Background incoming call is awaiting notification action");
            }
        }
    }

    /**
     * Handle missed call - show notification
     */
    public final void handleMissedCall(String missedCallerId, String missedCallerName, String missedCallType, String callId) {
        // Handles a ring that ended unanswered. A false result from expireCall means the call was
        // already handled, so no history entry, notification or broadcast follows.
        android.util.Log.i(TAG, "📵 ═══════════════════════════════════════");
        android.util.Log.i(TAG, "📵 ПРОПУЩЕННЫЙ ЗВОНОК");
        android.util.Log.i(TAG, "📵 ═══════════════════════════════════════");

        if (!expireCall(this, callId)) {
            android.util.Log.i(TAG, "⏭️ Stale missed-call timeout ignored");
            return;
        }

        // Save to call history
        saveCallHistory(this, missedCallerId, missedCallerName, missedCallType, callId, "missed", 0L);

        // The history entry is written before countMissedCalls runs, so the count includes this
        // call. With two earlier misses in the last day, the text and the badge number both show
        // 3.
        synchronized (CallHelper.stateLock) {
            if (PushInstallationHelper.loadInstallationState(this).unregistered) {
                android.util.Log.w(TAG, "⏭️ Missed-call notification rejected after logout");
            } else {
                // Show missed call notification
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Tapping opens MainActivity with open_calls set. Request code 0 with
                // FLAG_UPDATE_CURRENT makes every missed call reuse and update the same
                // PendingIntent.
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.putExtra("open_calls", true);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 0, mainIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                int missedCount = countMissedCalls();
                ee.talteza.capacitor_updater.CallLocale locale = PushInstallationHelper.loadNotificationLocale(this);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_MISSED);
                builder.setSmallIcon(R.drawable.ic_stat_notification);
                builder.setContentTitle(locale.english ? "📵 Missed call" : "📵 Пропущенный звонок");
                builder.setContentText(locale.missedCallText(missedCount, missedCallerName));
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setCategory(NotificationCompat.CATEGORY_MISSED_CALL);
                builder.setAutoCancel(true);
                builder.setContentIntent(mainPendingIntent);
                builder.setNumber(missedCount);

                // Fixed ID, so a newer missed call replaces the previous notification instead of
                // adding another one.
                nm.notify(1002, builder.build());
                android.util.Log.i(TAG, "✅ Missed call notification shown");
            }
        }

        // Notify IncomingCallActivity to finish if open
        IncomingCallActivity.sendCallFinishedBroadcast(this, callId);
    }

    /**
     * Show regular notification (for chat messages) with conversation history and reply action.
     */
    public final void showRegularNotification(Map<String, String> data) {
        // Regular pushes are shown only while the app is in the background. The foreground flag is
        // checked again before posting.
        if (foreground) {
            android.util.Log.i(TAG, "📨 App is foreground - skip system notification for regular push");
            return;
        }

        // The installation language drives both the built-in fallback text and the lookups in the
        // presentation asset.
        String locale = PushInstallationHelper.loadInstallationState(this).language;

        // Presentation config is read from assets once per process
        JSONObject presentationConfig;
        // initialized is set before the load is attempted, so the asset is read at most once per
        // process. A missing, oversized, unparsable or non-version-1 file is not retried, and this
        // call falls back to the built-in notice.
        synchronized (PushInstallationHelper.LOCK) {
            if (PushInstallationHelper.initialized) {
                presentationConfig = PushInstallationHelper.cachedJson;
            } else {
                PushInstallationHelper.initialized = true;
                JSONObject loaded = null;
                try (InputStream stream = getApplicationContext().getAssets()
                            .open("public/notification-system-presentation.json");
                     BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    StringBuilder content = new StringBuilder();
                    boolean tooLarge = false;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // The limit is 262,144 characters of concatenated content, without the
                        // line breaks. A file that crosses it is discarded as a whole and not
                        // truncated.
                        if (content.length() + line.length() > 262144) {
                            tooLarge = true;
                            break;
                        }
                        content.append(line);
                    }
                    if (!tooLarge) {
                        JSONObject object = new JSONObject(content.toString());
                        // Only an object that declares version 1 is accepted. Any other version
                        // counts as having no configuration.
                        if (object.optInt("version", 0) == 1) {
                            PushInstallationHelper.cachedJson = object;
                            loaded = object;
                        }
                    }
                } catch (Exception e) {
                    PushInstallationHelper.cachedJson = null;
                    loaded = null;
                }
                presentationConfig = loaded;
            }
        }

        NotificationContent localizedContent;
        if (presentationConfig == null) {
            localizedContent = PushInstallationHelper.buildLocalizedNotice(locale);
        } else {
            JSONObject generic = presentationConfig.optJSONObject("generic");
            JSONObject entries = presentationConfig.optJSONObject("entries");
            String payloadType = data.get("type");
            if (payloadType == null) {
                payloadType = "";
            }
            String messageKey = data.get("message_key");
            if (messageKey == null) {
                messageKey = "";
            }
            // The entry keyed by message_key is used only if its types array lists the payload
            // type. Its content is parsed with the generic block, itself backed by the built-in
            // notice, as fallback. Without such a match, the generic block over the built-in
            // notice is used.
            JSONObject entry = entries == null ? null : entries.optJSONObject(messageKey);
            boolean matched = false;
            NotificationContent resolved = null;
            if (entry != null) {
                JSONArray types = entry.optJSONArray("types");
                if (types != null && !payloadType.isEmpty()) {
                    for (int i = 0; i < types.length(); i++) {
                        if (payloadType.equals(types.optString(i, ""))) {
                            resolved = PushInstallationHelper.parseNotificationContent(entry, locale,
                                    PushInstallationHelper.parseNotificationContent(generic, locale,
                                            PushInstallationHelper.buildLocalizedNotice(locale)));
                            matched = true;
                            break;
                        }
                    }
                }
            }
            if (!matched) {
                resolved = PushInstallationHelper.parseNotificationContent(generic, locale,
                        PushInstallationHelper.buildLocalizedNotice(locale));
            }
            localizedContent = resolved;
        }
        String title = localizedContent.title;
        String body = localizedContent.body;

        String type = data.get("type");
        android.util.Log.i(TAG, "📨 Regular notification received (type=" + type + ")");

        // Ensure message channel exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // The messages channel is created only when the lookup returns null.
            if (NotificationSetup.getRoadHelpChannel(nm) == null) {
                NotificationChannel msgChannel = NotificationSetup.createRoadHelpChannel();
                NotificationSetup.setChannelDescription(msgChannel);
                nm.createNotificationChannel(msgChannel);
            }
        }

        // Get notification manager
        NotificationManager notificationManager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);

        // Create intent to open the app
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP brings back
        // an existing MainActivity instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Pass all data to the activity
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // Every data pair becomes a string extra, so the activity sees the same keys as the
            // payload.
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // Add flag to indicate this is from a push notification
        intent.putExtra("from_push_notification", true);
        intent.setAction("PUSH_NOTIFICATION_TAP");

        // Determine conversation key for stacking/replacing notifications
        String chatId = data.get("chat_id");
        String requestId = data.get("request_id");
        // The key decides which notification a push replaces. Chat messages use chat_id, request
        // types use request_id plus type, other pushes use the type, and anything else is general.
        // The key's hash gives the request code in the range 2000 to 101999. Example: hash
        // -123456789 has remainder -56789, absolute value 56789, so the code is 58789.
        String conversationKey;

        if (("new_message".equals(type) || "message".equals(type) || "direct".equals(type)) && chatId != null && !chatId.isEmpty()) {
            conversationKey = "chat:" + chatId;
        } else if (type != null && type.contains("request") && requestId != null && !requestId.isEmpty()) {
            conversationKey = "request:" + requestId + ":" + type;
        } else if (type != null && !type.isEmpty()) {
            conversationKey = "type:" + type;
        } else {
            conversationKey = "general";
        }

        // Use unique request code based on conversation key for stable PendingIntents
        int requestCode = 2000 + Math.abs(conversationKey.hashCode() % 100000);

        // Chat messages with valid UUID ids can be previewed from the server
        String chatType = data.get("chat_type");
        // A preview target needs a chat message type, one of the listed chat types, and both
        // chat_id and message_id in 8-4-4-4-12 hex UUID form. Both IDs are lowercased with
        // Locale.ROOT, so case differences cannot split one ID.
        ChatMessageTarget previewTarget = null;
        if (("new_message".equals(type) || "message".equals(type) || "direct".equals(type))
                && ("direct".equals(chatType) || "private".equals(chatType) || "public".equals(chatType)
                    || "city".equals(chatType) || "global".equals(chatType))) {
            String previewChatId = data.get("chat_id");
            String normalizedChatId;
            if (previewChatId != null && previewChatId.matches("[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")) {
                normalizedChatId = previewChatId.toLowerCase(Locale.ROOT);
            } else {
                normalizedChatId = null;
            }
            String previewMessageId = data.get("message_id");
            String normalizedMessageId;
            if (previewMessageId != null && previewMessageId.matches("[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")) {
                normalizedMessageId = previewMessageId.toLowerCase(Locale.ROOT);
            } else {
                normalizedMessageId = null;
            }
            if (normalizedChatId != null && normalizedMessageId != null) {
                previewTarget = new ChatMessageTarget(normalizedChatId, normalizedMessageId, chatType);
            }
        }

        // Defaults to failure, so a skipped fetch leaves no content. The three final values are
        // snapshots that the display gate compares later to detect a session change during the
        // fetch.
        MessagePreviewResult previewResult = MessagePreviewClient.failure();
        final PushRegistrationState previewState;
        final String previewAuthToken;
        final Object previewKeyLock;
        if (previewTarget != null) {
            // Installation state and auth token are read together under stateLock. An unregistered
            // installation ends the method here without any notification.
            synchronized (CallHelper.stateLock) {
                previewState = PushInstallationHelper.loadInstallationState(this);
                previewAuthToken = getSharedPreferences("secure_storage", Context.MODE_PRIVATE).getString("auth_token", null);
                if (previewState.unregistered) return;
                previewKeyLock = KeyedLockCache.obtainLock(conversationKey);
            }
            // The fetch needs a registered installation that has credentials. Otherwise it is
            // skipped and the plain notification path continues.
            if (previewState.registered && previewState.hasCredentials()) {
                PushRegistration previewRegistration = new PushRegistration(
                    previewState.installationId, getPackageName(), previewState.credential);
                String previewLocale = localizedContent.language;
                Future<MessagePreviewResult> preview = null;
                try {
                    preview = MessagePreviewClient.EXECUTOR.submit(new MessagePreviewFetcher(
                        previewTarget, previewAuthToken, previewRegistration, previewLocale));
                    // Waits at most 3.5 s on the shared executor. Timeout and interrupt become the
                    // statuses the switch below labels TIMEOUT and INTERRUPTED, and any other
                    // failure becomes a generic failure. The finally block cancels a fetch that is
                    // still running.
                    previewResult = preview.get(3500L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that get() cleared, so code further up can still
                    // see it.
                    Thread.currentThread().interrupt();
                    previewResult = MessagePreviewClient.statusResult(5);
                } catch (TimeoutException e) {
                    previewResult = MessagePreviewClient.statusResult(4);
                } catch (Exception e) {
                    previewResult = MessagePreviewClient.failure();
                } finally {
                    if (preview != null && !preview.isDone()) preview.cancel(true);
                }
                String outcome;
                // The numeric status is mapped only to a log label. The logic below reads
                // hasContent and blocked instead.
                switch (previewResult.status) {
                    case 1:
                        outcome = "CONTENT";
                        break;
                    case 2:
                        outcome = "UNAVAILABLE";
                        break;
                    case 3:
                        outcome = "SUPPRESSED";
                        break;
                    case 4:
                        outcome = "TIMEOUT";
                        break;
                    case 5:
                        outcome = "INTERRUPTED";
                        break;
                    case 6:
                        outcome = "NETWORK_ERROR";
                        break;
                    case 7:
                        outcome = "HTTP_ERROR";
                        break;
                    case 8:
                        outcome = "CREDENTIAL_MISSING";
                        break;
                    case 9:
                        outcome = "CREDENTIAL_REJECTED";
                        break;
                    default:
                        throw null;
                }
                android.util.Log.i(TAG, "Message preview outcome=" + outcome);
            } else {
                android.util.Log.i(TAG, "Message preview skipped=INSTALLATION_NOT_READY");
            }
        } else {
            previewState = null;
            previewAuthToken = null;
            previewKeyLock = null;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Base notification with the plain title and body, grouped and tagged by conversationKey
        // and sorted by post time. OnlyAlertOnce is false, so every update for the same key alerts
        // again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_MESSAGES);
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setOnlyAlertOnce(false);
        builder.setGroup(conversationKey);
        builder.setSortKey(String.valueOf(System.currentTimeMillis()));
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        // Carry forward the conversation already shown for this key
        ConversationPresentation notificationPresentation;
        // Looks for a posted notification with the same ID and tag to continue its conversation. A
        // RuntimeException from getActiveNotifications is ignored and treated as no match.
        if (previewTarget != null) {
            Notification existingNotification = null;
            if (notificationManager != null) {
                try {
                    for (StatusBarNotification active : notificationManager.getActiveNotifications()) {
                        if (active.getId() == requestCode && conversationKey.equals(active.getTag())) {
                            existingNotification = active.getNotification();
                            break;
                        }
                    }
                } catch (RuntimeException ignored) {}
            }
            String fallbackSender = "en".equals(localizedContent.language) ? "You" : "Вы";
            // Person that MessagingStyle needs for the device user, named You or its Russian form
            // to match the language of the content.
            Person self = new Person.Builder()
                .setName(fallbackSender)
                .setIcon(null)
                .setUri(null)
                .setKey("self")
                .setBot(false)
                .setImportant(false).build();

            notificationPresentation = null;
            if (existingNotification != null) {
                Bundle extras = existingNotification.extras;
                // Only notifications that carry the conversation marker are restored. Their
                // MessagingStyle and stored message and seen ID lists go into a new
                // ConversationPresentation through copyIds.
                if (extras != null && extras.getBoolean("online.norvador.conversation", false)) {
                    // Rebuild the notification style from the existing notification extras
                    NotificationCompat.Style restoredStyle =
                        NotificationCompat.Style.extractStyleFromNotification(existingNotification);
                    if (restoredStyle instanceof NotificationCompat.MessagingStyle) {
                        notificationPresentation = new ConversationPresentation((NotificationCompat.MessagingStyle) restoredStyle,
                            ConversationPresentation.copyIds(existingNotification.extras.getStringArrayList("online.norvador.conversation_message_ids")),
                            ConversationPresentation.copyIds(existingNotification.extras.getStringArrayList("online.norvador.conversation_seen_ids")));
                    }
                }
            }
            // Without a restorable conversation, a fresh one-to-one style with empty ID lists is
            // started.
            if (notificationPresentation == null) {
                NotificationCompat.MessagingStyle freshStyle = new NotificationCompat.MessagingStyle(self);
                freshStyle.setGroupConversation(false);
                notificationPresentation = new ConversationPresentation(freshStyle, new ArrayList<>(), new ArrayList<>());
            }

            // The conversation style is applied when the preview has content or earlier messages
            // exist. Otherwise the notification keeps only the plain localized title and body.
            if (previewResult.hasContent()
                    || !notificationPresentation.androidMessagingStyle.getMessages().isEmpty()) {
                // Track messageId for idempotent message history (prevents duplicates)
                String messageId = previewTarget.messageId;
                // Without preview content, the localized title and body are added as the message,
                // so an existing conversation still grows.
                String senderName = previewResult.hasContent() ? previewResult.title : title;
                String bodyText = previewResult.hasContent() ? previewResult.body : body;
                long now = System.currentTimeMillis();
                boolean fromPreview = previewResult.hasContent();

                ArrayList<String> messageIds = notificationPresentation.messageIds;
                // A message ID already in the list is skipped, so a repeated push for the same
                // message leaves the history unchanged.
                if (messageId == null || !messageIds.contains(messageId)) {
                    String senderKey = senderName == null ? "" : senderName.trim();
                    // The leading emoji is a surrogate pair, two Java chars, hence substring(2).
                    // An empty name falls back to a fixed display name.
                    if (senderKey.startsWith("💬")) senderKey = senderKey.substring(2).trim();
                    String displayName = senderKey.isEmpty() ? "Help Car" : senderKey;
                    Person sender = new Person.Builder()
                        .setName(displayName)
                        .setIcon(null)
                        .setUri(null)
                        .setKey(null)
                        .setBot(false)
                        .setImportant(false).build();
                    NotificationCompat.MessagingStyle conversationStyle = notificationPresentation.androidMessagingStyle;
                    List<NotificationCompat.MessagingStyle.Message> messages = conversationStyle.getMessages();
                    messages.add(new NotificationCompat.MessagingStyle.Message(bodyText, now, sender));
                    // Keeps the newest 25 messages by dropping the oldest one once the list grows
                    // past that.
                    if (messages.size() > 25) {
                        messages.remove(0);
                    }

                    if (messageId != null) {
                        if (!messageIds.contains(messageId)) {
                            messageIds.add(messageId);
                            // Both ID lists are capped at 100 entries, oldest first, which bounds
                            // the extras stored in the notification.
                            while (messageIds.size() > 100) {
                                messageIds.remove(0);
                            }
                        }
                        // Only IDs whose text came from the server preview are recorded as seen.
                        // This list is later handed to the reply action.
                        if (fromPreview) {
                            ArrayList<String> seenIds = notificationPresentation.seenMessageIds;
                            if (!seenIds.contains(messageId)) {
                                seenIds.add(messageId);
                                while (seenIds.size() > 100) {
                                    seenIds.remove(0);
                                }
                            }
                        }
                    }
                }

                // Public version shown on the lock screen hides the message text
                NotificationCompat.Builder lockScreenBuilder = new NotificationCompat.Builder(this, CHANNEL_MESSAGES);
                lockScreenBuilder.setSmallIcon(R.drawable.ic_stat_notification);
                lockScreenBuilder.setContentTitle(title);
                lockScreenBuilder.setContentText("en".equals(localizedContent.language) ? "Text is hidden by your lock screen settings."
                    : "Текст скрыт настройками экрана блокировки.");
                lockScreenBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                Notification lockScreen = lockScreenBuilder.build();
                builder.setContentTitle(previewResult.hasContent() ? previewResult.title : title);
                builder.setContentText(previewResult.hasContent() ? previewResult.body : body);
                // Private visibility with a public version shows the title and the hidden-text
                // notice on a locked screen when the device settings hide sensitive content.
                builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                builder.setPublicVersion(lockScreen);
                // These extras mark the notification and carry copies of both ID lists. The
                // restore step above reads them when the next push for this key arrives.
                Bundle conversationExtras = new Bundle();
                conversationExtras.putBoolean("online.norvador.conversation", true);
                conversationExtras.putStringArrayList("online.norvador.conversation_message_ids",
                    new ArrayList<>(notificationPresentation.messageIds));
                conversationExtras.putStringArrayList("online.norvador.conversation_seen_ids",
                    new ArrayList<>(notificationPresentation.seenMessageIds));
                builder.setStyle(notificationPresentation.androidMessagingStyle);
                builder.addExtras(conversationExtras);
            }
        } else {
            notificationPresentation = null;
        }

        // Reply action for direct and private chats
        if (previewTarget != null) {
            String targetChatType = previewTarget.chatType;
            // Reply is offered only for direct and private chats. The installation generation taken
            // with the preview snapshot is passed along with it.
            if (("direct".equals(targetChatType) || "private".equals(targetChatType)) && previewState != null) {
                // Gets this notification's conversation key, request code and tap intent, plus the
                // installation generation from the snapshot. The seen ID list is null when no
                // conversation was built.
                NotificationCompat.Action replyAction = MessageReplyReceiver.createReplyAction(
                    this,
                    previewTarget,
                    conversationKey,
                    requestCode,
                    previewState.generation,
                    notificationPresentation == null
                        ? null
                        : notificationPresentation.seenMessageIds,
                    pendingIntent
                );
                builder.addAction(replyAction);
            }
        }

        // Final display gate under stateLock. For a previewed push, only the call whose lock
        // object is still cached under the key goes on, and it removes that entry. It then stops
        // if the app came to the foreground during the fetch.
        synchronized (CallHelper.stateLock) {
            if (previewKeyLock != null) {
                synchronized (KeyedLockCache.class) {
                    if (KeyedLockCache.locks.get(conversationKey) != previewKeyLock) return;
                    KeyedLockCache.locks.remove(conversationKey);
                }
                if (foreground) return;
                PushRegistrationState currentPreviewState =
                    PushInstallationHelper.loadInstallationState(this);
                // A preview was fetched with the installation generation and auth token read
                // earlier. If either has changed since then, the session the fetch belonged to is
                // gone, so nothing is shown.
                if (previewState.generation != currentPreviewState.generation
                    || !Objects.equals(
                        previewAuthToken,
                        getSharedPreferences("secure_storage", Context.MODE_PRIVATE).getString("auth_token", null))
                ) return;
                // A blocked result is never shown, not even as plain text.
                if (previewResult.blocked) return;
                if (previewResult.hasContent()) {
                    String currentAuthToken = getSharedPreferences("secure_storage", Context.MODE_PRIVATE).getString("auth_token", null);
                    // Content from the server is shown only under stricter rules. Both snapshots
                    // must be ready and have an installation, and they must agree on generation,
                    // installation id and locale revision. The auth token must also be
                    // unchanged.
                    if (!previewState.registered
                        || !currentPreviewState.registered
                        || !previewState.hasCredentials()
                        || !currentPreviewState.hasCredentials()
                        || previewState.generation != currentPreviewState.generation
                        || !previewState.installationId.equals(currentPreviewState.installationId)
                        || previewState.localeRevision != currentPreviewState.localeRevision
                        || !Objects.equals(previewAuthToken, currentAuthToken)
                    ) return;
                }
            }
            // Last session check for every regular push. notify uses the key as tag and
            // requestCode as ID, so a later push with the same key replaces this notification.
            if (PushInstallationHelper.loadInstallationState(this).unregistered) {
                android.util.Log.w(TAG, "⏭️ Regular notification rejected at display gate");
            } else if (notificationManager != null) {
                notificationManager.notify(conversationKey, requestCode, builder.build());
            }
        }
    }
}
