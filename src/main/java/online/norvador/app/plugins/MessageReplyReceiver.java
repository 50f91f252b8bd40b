/*
 * Handles inline replies typed into a chat-message notification. createReplyAction builds a Reply
 * action whose broadcast PendingIntent carries the chat target, the notification identity, the
 * owner generation, the seen message ids and the tap intent as extras. onReceive pulls the typed
 * text out of that intent and hands it, together with the intent and a goAsync result, to a
 * ReceiverTask on its own thread. sendReply reads the same extras and posts the reply over a
 * bearer-token route, a device-registration route, or both in turn. It then may post a read
 * receipt and finally either cancels the notification or replaces it with a
 * buildFailureNotification copy that carries the same reply action for a retry. Ownership checks
 * under CallHelper.stateLock stop replies and failure notices once the push installation's
 * generation has changed or the installation is unregistered.
 */
package online.norvador.app.plugins;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import online.norvador.app.R;

import androidx.core.app.NotificationCompat;
import androidx.core.content.IntentCompat;

import workers.ReceiverTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageReplyReceiver extends BroadcastReceiver {
    /**
     * Extra keys shared by both directions of the round trip: createReplyAction writes them, and
     * sendReply and buildFailureNotification read them back, so a key changed on one side alone
     * silently yields null or default values.
     */
    private static final String EXTRA_CHAT_ID = "chat_id";
    private static final String EXTRA_MESSAGE_ID = "message_id";
    private static final String EXTRA_CHAT_TYPE = "chat_type";
    private static final String EXTRA_NOTIFICATION_KEY = "notification_key";
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";
    private static final String EXTRA_OWNER_GENERATION = "owner_generation";
    private static final String EXTRA_SEEN_MESSAGE_IDS = "seen_message_ids";
    private static final String EXTRA_TAP_INTENT = "tap_intent";
    /**
     * Overall reply budget: a device fallback after a token attempt gets half of what is left, and
     * a read receipt is only posted when a successful send finished within this time since
     * sendReply took its start timestamp.
     */
    private static final int REPLY_BUDGET_MS = 7000;
    private static final int SEND_CONNECT_TIMEOUT_MS = 3000;
    private static final int SEND_READ_TIMEOUT_MS = 4000;
    /**
     * Used as both the connect and the read timeout of either read-receipt request.
     */
    private static final int READ_RECEIPT_TIMEOUT_MS = 1500;
    /**
     * Checked only on the token route, against the untrimmed text length.
     */
    private static final int MAX_REPLY_LENGTH = 5000;

    public static NotificationCompat.Action createReplyAction(
            Context context,
            ChatMessageTarget target,
            String notificationKey,
            int notificationId,
            long ownerGeneration,
            ArrayList<String> seenMessageIds,
            PendingIntent tapIntent
    ) {
        // The target's three fields, key, id, generation, seen ids and tap intent all travel
        // as extras, so buildFailureNotification can rebuild this same action from the delivered
        // intent alone. A null seen list becomes an empty one.
        Intent intent = new Intent(context, MessageReplyReceiver.class)
                .setAction("online.norvador.MESSAGE_REPLY")
                .putExtra(EXTRA_CHAT_ID, target.chatId)
                .putExtra(EXTRA_MESSAGE_ID, target.messageId)
                .putExtra(EXTRA_CHAT_TYPE, target.chatType)
                .putExtra(EXTRA_NOTIFICATION_KEY, notificationKey)
                .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
                .putExtra(EXTRA_OWNER_GENERATION, ownerGeneration)
                .putExtra(EXTRA_TAP_INTENT, tapIntent)
                .putStringArrayListExtra(
                        EXTRA_SEEN_MESSAGE_IDS,
                        seenMessageIds == null ? new ArrayList<>() : new ArrayList<>(seenMessageIds)
                );
        // The request code is the notification id, so with FLAG_UPDATE_CURRENT a rebuilt action
        // for the same notification replaces the extras of the existing PendingIntent.
        // FLAG_MUTABLE lets the system add the RemoteInput results to the delivered intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
        // Picks English or Russian labels from the stored notification locale;
        // buildFailureNotification makes the same choice.
        boolean en = PushInstallationHelper.loadNotificationLocale(context).english;
        NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(
                R.drawable.ic_stat_notification,
                en ? "Reply" : "Ответить",
                pendingIntent
        );
        // The result key must match the one onReceive reads from RemoteInput results, or every
        // reply arrives empty and is ignored.
        builder.addRemoteInput(new androidx.core.app.RemoteInput.Builder("message_reply_text")
                .setLabel(en ? "Type a message…" : "Напишите сообщение…")
                .build());
        builder.setAllowGeneratedReplies(false);
        builder.setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY);
        builder.setShowsUserInterface(false);
        // The reply action requires the device to be unlocked, and no UI is opened for it, so the
        // send runs entirely in the receiver.
        builder.setAuthenticationRequired(true);
        return builder.build();
    }

    /**
     * Builds the notice posted in place of the original notification when a reply fails. It reads
     * everything, including a fresh reply action, from the delivered reply intent, so the user can
     * retype and retry directly from it.
     */
    public static Notification buildFailureNotification(
            Context context,
            Intent intent,
            String replyText
    ) {
        boolean en = PushInstallationHelper.loadNotificationLocale(context).english;
        PendingIntent tapIntent;
        // The typed getParcelableExtra is used from API 33 on, and the older untyped call below
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            tapIntent = IntentCompat.getParcelableExtra(intent, EXTRA_TAP_INTENT, PendingIntent.class);
        } else {
            tapIntent = intent.getParcelableExtra(EXTRA_TAP_INTENT);
        }
        String body = en
                ? "Open Help Car and try again."
                : "Откройте Help Car и повторите попытку.";
        NotificationCompat.Builder failureBuilder =
                new NotificationCompat.Builder(context, "roadhelp_channel");
        failureBuilder.setSmallIcon(R.drawable.ic_stat_notification);
        failureBuilder.setContentTitle(
                en ? "Message not sent" : "Сообщение не отправлено"
        );
        failureBuilder.setContentText(body);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // The expanded text appends the unsent reply after a blank line, so the user can see and
        // copy what failed.
        bigTextStyle.bigText(
                body + "\n\n" + replyText
        );
        failureBuilder.setStyle(bigTextStyle);
        failureBuilder.setOnlyAlertOnce(true);
        failureBuilder.setAutoCancel(true);
        failureBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // The public version shown on a secure lock screen has the same title and body but leaves
        // out the reply text.
        NotificationCompat.Builder publicBuilder =
                new NotificationCompat.Builder(context, "roadhelp_channel");
        publicBuilder.setSmallIcon(R.drawable.ic_stat_notification);
        publicBuilder.setContentTitle(
                en ? "Message not sent" : "Сообщение не отправлено"
        );
        publicBuilder.setContentText(body);
        publicBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        failureBuilder.setPublicVersion(publicBuilder.build());
        // Without a stored tap intent the notice has no content action and only the reply button
        // acts on it.
        if (tapIntent != null) {
            failureBuilder.setContentIntent(tapIntent);
        }
        // Rebuilds the reply action from the extras with the same defaults sendReply uses: 0 for
        // the id and Long.MIN_VALUE for the generation.
        failureBuilder.addAction(createReplyAction(
                context,
                new ChatMessageTarget(
                        intent.getStringExtra(EXTRA_CHAT_ID),
                        intent.getStringExtra(EXTRA_MESSAGE_ID),
                        intent.getStringExtra(EXTRA_CHAT_TYPE)
                ),
                intent.getStringExtra(EXTRA_NOTIFICATION_KEY),
                intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0),
                intent.getLongExtra(EXTRA_OWNER_GENERATION, Long.MIN_VALUE),
                intent.getStringArrayListExtra(EXTRA_SEEN_MESSAGE_IDS),
                tapIntent
        ));
        return failureBuilder.build();
    }

    /**
     * Sends one reply and settles the notification. It first checks ownership and captures the
     * token and the registration, then sends and optionally marks the seen ids as read. Finally it
     * re-checks ownership to choose between cancelling the notification and showing a failure
     * notice.
     */
    public static void sendReply(Context context, Intent intent, String replyText) {
        String chatId = intent.getStringExtra(EXTRA_CHAT_ID);
        String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);
        String notificationKey = intent.getStringExtra(EXTRA_NOTIFICATION_KEY);
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        long ownerGeneration = intent.getLongExtra(EXTRA_OWNER_GENERATION, Long.MIN_VALUE);
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String token;
        PushRegistration fullRegistration;
        // Ownership check and credential capture share one stateLock section, so the token and
        // registration used below are read while the installation still has the generation the
        // notification was built for; a changed or unregistered owner cancels the notification and
        // nothing is sent.
        synchronized (CallHelper.stateLock) {
            PushRegistrationState state =
                    PushInstallationHelper.loadInstallationState(context);
            if (state.unregistered || state.generation != ownerGeneration) {
                if (manager != null) {
                    manager.cancel(notificationKey, notificationId);
                }
                Log.i("NorvaDorMessageReply", "Reply dropped: owner changed");
                return;
            }
            token = context.getSharedPreferences(
                    "secure_storage",
                    Context.MODE_PRIVATE
            ).getString("auth_token", null);
            PushRegistrationState currentState =
                    PushInstallationHelper.loadInstallationState(context);
            fullRegistration = new PushRegistration(
                    currentState.installationId,
                    context.getPackageName(),
                    currentState.credential
            );
        }
        long start = SystemClock.elapsedRealtime();
        // Name-based UUID over chat id, message id and text joined by newlines: retrying the same
        // text from the same notification always produces the same client message id, while any
        // edit of the text produces a new one.
        String clientMessageId = UUID.nameUUIDFromBytes(
                (chatId + "\n" + messageId + "\n" + replyText)
                        .getBytes(StandardCharsets.UTF_8)
        ).toString();
        // If a complete device registration exists and no usable unexpired token does, the reply
        // goes straight to the device route. Every other case tries the token first, including a
        // missing device route with an expired token.
        boolean deviceRoute = fullRegistration.isComplete();
        boolean includeToken = CallHelper.isSafeHeaderValue(token)
                && !MessagePreviewClient.isJwtExpired(System.currentTimeMillis(), token);
        ReplyOutcome outcome;
        if (deviceRoute && !includeToken) {
            outcome = new ReplyOutcome(
                    CallHelper.sendChatMessage(
                            chatId,
                            fullRegistration,
                            replyText,
                            clientMessageId,
                            SEND_CONNECT_TIMEOUT_MS,
                            SEND_READ_TIMEOUT_MS
                    ),
                    true
            );
        } else {
            long tokenStart = System.nanoTime();
            // Starts as 2 (credential rejected), so a token that fails the header check falls
            // through to the device route when one exists.
            int tokenOutcome = 2;
            String canonicalChatId = null;
            try {
                // A chat id that does not parse as a UUID leaves this null, and the attempt ends
                // as 5 (invalid) without any request.
                canonicalChatId = UUID.fromString(chatId).toString();
            } catch (RuntimeException ignored) {
            }
            if (CallHelper.isSafeHeaderValue(token)) {
                tokenOutcome = 5;
                // Only a valid chat id and non-blank text of at most MAX_REPLY_LENGTH characters
                // are posted. The body carries the trimmed text and the derived client message id.
                if (canonicalChatId != null
                        && CallHelper.isSafeHeaderValue(token) && !replyText.trim().isEmpty()
                        && replyText.length() <= MAX_REPLY_LENGTH) {
                    HttpURLConnection tokenConnection = null;
                    try {
                        byte[] bytes = new JSONObject()
                                .put("content", replyText.trim())
                                .put("message_type", "text")
                                .put("client_msg_id", clientMessageId)
                                .toString()
                                .getBytes(StandardCharsets.UTF_8);
                        tokenConnection = (HttpURLConnection) new URL(
                                ApiConfig.buildUrl("/chats/" + canonicalChatId + "/messages")
                        ).openConnection();
                        tokenConnection.setRequestMethod("POST");
                        // Redirects are not followed, so a 3xx is reported by its own status code
                        // and maps to 3 (rejected) instead of resending the bearer header
                        // elsewhere.
                        tokenConnection.setInstanceFollowRedirects(false);
                        tokenConnection.setConnectTimeout(SEND_CONNECT_TIMEOUT_MS);
                        tokenConnection.setReadTimeout(SEND_READ_TIMEOUT_MS);
                        tokenConnection.setUseCaches(false);
                        tokenConnection.setRequestProperty("Authorization", "Bearer " + token);
                        tokenConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        tokenConnection.setRequestProperty("Accept", "application/json");
                        tokenConnection.setDoOutput(true);
                        try (var output = tokenConnection.getOutputStream()) {
                            output.write(bytes);
                        }
                        int responseCode = tokenConnection.getResponseCode();
                        // Status mapping: 2xx gives 1 (sent), 401 gives 2 (credential rejected)
                        // and anything else gives 3. For example, 403 becomes 3 and does not
                        // trigger the device fallback.
                        tokenOutcome = responseCode >= 200 && responseCode < 300 ? 1 : (responseCode == 401 ? 2 : 3);
                    } catch (IOException ignored) {
                        // I/O failures such as timeouts give 4 (network error), and any other
                        // exception, for example from JSON or URL building, gives 5.
                        tokenOutcome = 4;
                    } catch (Exception ignored) {
                        tokenOutcome = 5;
                    } finally {
                        if (tokenConnection != null) tokenConnection.disconnect();
                    }
                }
            }
            // Falls back to the device route only after outcome 2 and only with a complete
            // registration. Each timeout is half the remaining budget, but never below one second:
            // a 3000 ms token attempt leaves (7000-3000)/2 = 2000 ms, while a 6000 ms attempt
            // gives 500, which is raised to 1000.
            if (tokenOutcome == 2 && deviceRoute) {
                long elapsed = (System.nanoTime() - tokenStart) / 1_000_000L;
                int remaining = (int) Math.max(1000L, (REPLY_BUDGET_MS - elapsed) / 2L);
                outcome = new ReplyOutcome(
                        CallHelper.sendChatMessage(
                                chatId,
                                fullRegistration,
                                replyText,
                                clientMessageId,
                                remaining,
                                remaining
                        ),
                        true
                );
            } else {
                // Without a fallback, the token outcome stands and the path is logged as token.
                outcome = new ReplyOutcome(tokenOutcome, false);
            }
        }
        // Turns the numeric outcome into the label written to the log along with the route taken.
        String result = switch (outcome.code) {
            case 1 -> "SENT";
            case 2 -> "CREDENTIAL_REJECTED";
            case 3 -> "REJECTED";
            case 4 -> "NETWORK_ERROR";
            case 5 -> "INVALID";
            default -> throw new NullPointerException();
        };
        Log.i("NorvaDorMessageReply", "Reply outcome=" + result +
                " path=" + (outcome.viaDevice ? "device" : "token"));
        // A read receipt is attempted only for a send that succeeded within REPLY_BUDGET_MS, and
        // only for the seen ids carried in the intent.
        if (outcome.code == 1
                && SystemClock.elapsedRealtime() - start <= REPLY_BUDGET_MS) {
            ArrayList<String> seenIds = intent.getStringArrayListExtra(EXTRA_SEEN_MESSAGE_IDS);
            // The receipt uses the same route as the send: the device route authenticates with the
            // registration JSON in the body, and the token route uses the bearer header.
            if (outcome.viaDevice) {
                String safeChatId = null;
                try {
                    safeChatId = UUID.fromString(chatId).toString();
                } catch (RuntimeException ignored) {
                }
                if (safeChatId != null && fullRegistration.isComplete() && seenIds != null) {
                    JSONArray ids = CallHelper.toUuidArray(seenIds);
                    // An empty id array means no receipt request is made.
                    if (ids.length() != 0) {
                        HttpURLConnection readConnection = null;
                        try {
                            byte[] readBytes = fullRegistration.toJson()
                                    .put("messageIds", ids)
                                    .toString()
                                    .getBytes(StandardCharsets.UTF_8);
                            readConnection = (HttpURLConnection) new URL(
                                    ApiConfig.buildUrl(
                                            "/push/installations/chats/"
                                                    + safeChatId
                                                    + "/read"
                                    )
                            ).openConnection();
                            readConnection.setRequestMethod("POST");
                            readConnection.setInstanceFollowRedirects(false);
                            readConnection.setConnectTimeout(READ_RECEIPT_TIMEOUT_MS);
                            readConnection.setReadTimeout(READ_RECEIPT_TIMEOUT_MS);
                            readConnection.setRequestProperty(
                                    "Content-Type",
                                    "application/json; charset=utf-8"
                            );
                            readConnection.setDoOutput(true);
                            try (var output = readConnection.getOutputStream()) {
                                output.write(readBytes);
                            }
                            // Reading the status forces the request to complete. The code is
                            // ignored, and any exception is swallowed, so a failed receipt never
                            // changes the reported outcome.
                            readConnection.getResponseCode();
                        } catch (Exception ignored) {
                        } finally {
                            if (readConnection != null) readConnection.disconnect();
                        }
                    }
                }
            } else {
                String safeChatId = null;
                try {
                    safeChatId = UUID.fromString(chatId).toString();
                } catch (RuntimeException ignored) {
                }
                if (safeChatId != null && CallHelper.isSafeHeaderValue(token)
                        && seenIds != null) {
                    JSONArray ids = CallHelper.toUuidArray(seenIds);
                    if (ids.length() != 0) {
                        HttpURLConnection readConnection = null;
                        try {
                            byte[] readBytes = new JSONObject()
                                    .put("messageIds", ids)
                                    .toString()
                                    .getBytes(StandardCharsets.UTF_8);
                            readConnection = (HttpURLConnection) new URL(
                                    ApiConfig.buildUrl("/chats/" + safeChatId + "/read")
                            ).openConnection();
                            readConnection.setRequestMethod("POST");
                            readConnection.setInstanceFollowRedirects(false);
                            readConnection.setConnectTimeout(READ_RECEIPT_TIMEOUT_MS);
                            readConnection.setReadTimeout(READ_RECEIPT_TIMEOUT_MS);
                            readConnection.setRequestProperty(
                                    "Authorization",
                                    "Bearer " + token
                            );
                            readConnection.setRequestProperty(
                                    "Content-Type",
                                    "application/json; charset=utf-8"
                            );
                            readConnection.setDoOutput(true);
                            try (var output = readConnection.getOutputStream()) {
                                output.write(readBytes);
                            }
                            readConnection.getResponseCode();
                        } catch (Exception ignored) {
                        } finally {
                            if (readConnection != null) readConnection.disconnect();
                        }
                    }
                }
            }
        }
        // On success the notification is always cancelled. On failure the installation is reloaded
        // under the lock, and only if the owner is still the same is the notification replaced in
        // place, under the same key and id, by a failure notice; otherwise it is cancelled.
        synchronized (CallHelper.stateLock) {
            boolean currentOwner = false;
            if (outcome.code != 1) {
                PushRegistrationState current =
                        PushInstallationHelper.loadInstallationState(context);
                currentOwner = !current.unregistered
                        && current.generation == ownerGeneration;
            }
            if (currentOwner) {
                if (manager != null) {
                    manager.notify(
                            notificationKey,
                            notificationId,
                            buildFailureNotification(context, intent, replyText)
                    );
                }
            } else if (manager != null) {
                manager.cancel(notificationKey, notificationId);
            }
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || !"online.norvador.MESSAGE_REPLY".equals(intent.getAction())) return;
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence input = results == null
                ? null
                : results.getCharSequence("message_reply_text");
        String replyText = input == null ? "" : input.toString().trim();
        if (replyText.isEmpty()) return;
        // Passes the application context, since the receiver's context is only valid during
        // onReceive.
        Context appContext = context.getApplicationContext();
        PendingResult pendingResult = goAsync();
        try {
            new Thread(
                    new ReceiverTask(appContext, intent, replyText, pendingResult),
                    "help-car-message-reply"
            ).start();
        } catch (RuntimeException e) {
            // If the thread cannot be started, the pending result is finished here so that the
            // broadcast is not left open.
            Log.e("NorvaDorMessageReply", "Reply worker not started: " + e.getClass().getSimpleName());
            pendingResult.finish();
        }
    }
}
