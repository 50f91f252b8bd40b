/*
 * Handles button taps from call notifications: onReceive pulls the call extras and hands them,
 * with this receiver, to a CallActionTask that runs only while the push session is active. Only
 * REPLY_MESSAGE broadcasts are kept alive with goAsync, and that PendingResult is finished here
 * when the task is refused. The static helpers read an HTTP response body with a size cap, look up
 * the stored auth token from two preference files in order, and post a localized notification
 * reporting a quick reply's outcome.
 */
package online.norvador.app.plugins;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import online.norvador.app.R;

/**
 * BroadcastReceiver for handling call action buttons from notifications
 */
public class CallActionReceiver extends BroadcastReceiver {
    public static final String API_BASE_URL =
        ApiConfig.API_BASE_URL;

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String callId = intent.getStringExtra("call_id");
        String callerId = intent.getStringExtra("caller_id");
        // Each of these is null when its extra is absent; they are passed on unchecked.
        String callerName = intent.getStringExtra("caller_name");
        
        Log.i("CallActionReceiver", "\ud83d\udcde \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        Log.i("CallActionReceiver", "📞 Action: " + action);
        // Only the action is logged; caller identifiers and names are kept out of the log.
        Log.i(
            "CallActionReceiver",
            "📞 Call metadata received"
        );
        Log.i("CallActionReceiver", "\ud83d\udcde \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        // Keep process alive while async task runs
        final BroadcastReceiver.PendingResult pendingResult = 
            "REPLY_MESSAGE".equals(action) ? goAsync() : null;
        
        // runIfSessionActive reports whether the task was accepted; when it is refused, the
        // goAsync result taken for REPLY_MESSAGE is finished here so the broadcast is not left
        // open. On acceptance, finishing it is left to the task it was handed to.
        boolean dispatched = NorvaDorFirebaseMessagingService.runIfSessionActive(context,
            new CallActionTask(this, context, intent, action, callId, callerId, callerName, pendingResult));
        if (!dispatched) {
            if (pendingResult != null) pendingResult.finish();
            Log.w("CallActionReceiver", "⏭️ Notification call action rejected after logout");
        }
    }

    /**
     * Reads the response body; returns null when it grows beyond 64 KiB.
     */
    public static String readResponse(HttpURLConnection connection) throws IOException {
        StringBuilder builder = new StringBuilder();
        // try-with-resources closes the reader and the connection's input stream on every exit,
        // including the early null return.
        try (InputStream inputStream = connection.getInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // Lines are appended without their terminators, so a multi-line body comes back
                // joined. The cap counts characters, not bytes: with 65,000 characters buffered, a
                // 600-character line gives 65,600 > 65,536 and the method returns null instead of
                // a partial body.
                if (builder.length() + line.length() > 65536) {
                    return null;
                }
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Auth token from secure storage, falling back to Capacitor storage.
     */
    public static String authToken(Context context) {
        // An empty or missing token in secure_storage falls through to CapacitorStorage; when
        // neither holds a value the result is the empty string.
        String token = context.getSharedPreferences("secure_storage", Context.MODE_PRIVATE).getString("auth_token", "");
        if (token != null && !token.isEmpty()) {
            return token;
        }
        return context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("auth_token", "");
    }

    /**
     * Shows the result of a quick reply.
     */
    public static void showReplyNotification(Context context, boolean success) {
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean en = PushInstallationHelper.loadNotificationLocale(context).english;
        
        if (notificationManager == null) return;

        // Clears notification 2001, the id CallRingingService cancels as its incoming-call
        // notification, before posting the result under the separate id 3002.
        notificationManager.cancel(2001);

        // Title and text choose English or Russian strings from the stored notification locale.
        String title = success
            ? (en ? "Message sent" : "Сообщение отправлено")
            : (en ? "Message not sent" : "Сообщение не отправлено");
        String text = success
            ? (en ? "Your quick reply was sent."
                  : "Быстрый ответ отправлен.")
            : (en ? "Open Help Car and try again."
                  : "Откройте Help Car и повторите попытку.");
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "roadhelp_channel");
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setAutoCancel(true);
        
        notificationManager.notify(3002, builder.build());
    }
}
