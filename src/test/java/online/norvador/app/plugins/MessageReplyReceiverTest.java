/*
 * Sends inline replies from a chat notification through MessageReplyReceiver and checks the
 * requests the ApiStandIn server records, the server's chat state afterwards and the notification
 * left behind. Each test loads the server, stores an auth token, calls reply(), which posts the
 * notification and fires its reply action as the system would, and then waits in await() until the
 * expected request and notification counts are reached. The chat passed to standIn decides whether
 * the reply's chat exists, and the stored token decides whether the account route or the device
 * route with the push credential is used.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import apiserver.ApiStandIn;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import online.norvador.app.R;
import online.norvador.app.testing.StandIn;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageReplyReceiverTest {
    private static final String CHAT = "5f0c7e1a-0000-4000-8000-00000000000a";
    private static final String MESSAGE = "5f0c7e1a-0000-4000-8000-00000000000b";
    private static final String KEY = "chat:" + CHAT;
    /**
     * The remainder of the key hash lies between -99999 and 99999, so after Math.abs the
     * notification id falls between 2000 and 101999.
     */
    private static final int ID = 2000 + Math.abs(KEY.hashCode() % 100000);

    private Context context;
    private NotificationManager nm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        nm = context.getSystemService(NotificationManager.class);
        // Activates inst-1 with cred-1, matching the installation loaded into the server, so the
        // device route can authenticate.
        PushInstallationHelper.activateInstallation(context, "inst-1", "cred-1");
    }

    /**
     * The chat key is a parameter so a test can load a server that lacks the chat the reply
     * targets.
     */
    private ApiStandIn standIn(String chat) throws Exception {
        return StandIn.reset(new JSONObject()
                .put("tokens", new org.json.JSONArray().put("tok-1"))
                .put("installations", new org.json.JSONArray().put(new JSONObject()
                        .put("installation_id", "inst-1").put("application_id", context.getPackageName())
                        .put("push_credential", "cred-1")))
                .put("chats", new JSONObject().put(chat, new JSONObject().put("type", "direct")
                        .put("messages", new JSONObject().put(MESSAGE,
                                new JSONObject().put("title", "Anna").put("body", "Are you near?"))))));
    }

    private void authToken(String token) {
        context.getSharedPreferences("secure_storage", Context.MODE_PRIVATE).edit().putString("auth_token", token).commit();
    }

    /** Posts the chat notification with its reply action, types the reply and sends it as the system does. */
    private void reply(String text) throws Exception {
        ArrayList<String> seen = new ArrayList<>(List.of(MESSAGE));
        // The action carries the target, the current installation generation and the list of seen
        // messages along with the notification key and id.
        NotificationCompat.Action action = MessageReplyReceiver.createReplyAction(context,
                new ChatMessageTarget(CHAT, MESSAGE, "direct"), KEY, ID,
                PushInstallationHelper.loadInstallationState(context).generation, seen, null);
        // Posted under the same tag and id the action was given, so the receiver can remove or
        // replace this exact notification.
        nm.notify(KEY, ID, new NotificationCompat.Builder(context, "roadhelp_channel")
                .setSmallIcon(R.drawable.ic_stat_notification).setContentTitle("Anna").addAction(action).build());
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("message_reply_text", text);
        // Puts the typed text under the remote input key into a fill-in intent, as the system does
        // for an inline reply.
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), typed, results);
        PendingIntent reply = action.getActionIntent();
        // Sending with the fill-in intent merges the reply text into the action's intent before it
        // reaches the receiver.
        reply.send(context, 0, typed);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Once the condition holds, a short pause and one more idle let trailing main-thread work
        // finish before the assertions run.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String jwt(long expSeconds) {
        String payload = Base64.encodeToString(("{\"exp\":" + expSeconds + "}").getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // Header and signature are fixed text; only exp in the payload matters for the expiry
        // check.
        return "eyJhbGciOiJIUzI1NiJ9." + payload + ".sig";
    }

    @Test
    public void anInlineReplyIsSentAndReadThenTheNotificationGoes() throws Exception {
        ApiStandIn api = standIn(CHAT);
        authToken("tok-1");

        // The surrounding spaces are trimmed before sending, as the content assertion below shows.
        reply("  On my way  ");
        await(() -> api.requests().size() == 2 && shadowOf(nm).size() == 0);

        List<ApiStandIn.Request> requests = api.requests();
        assertEquals("/chats/" + CHAT + "/messages", requests.get(0).path);
        assertEquals("Bearer tok-1", requests.get(0).authorization);
        assertEquals("On my way", requests.get(0).json().getString("content"));
        assertEquals("/chats/" + CHAT + "/read", requests.get(1).path);
        JSONObject messages = api.state().getJSONObject("chats").getJSONObject(CHAT).getJSONObject("messages");
        assertTrue(messages.getJSONObject(MESSAGE).getBoolean("read"));
        // Two messages: the original one and the sent reply.
        assertEquals(2, messages.length());
    }

    @Test
    public void aRefusedReplyLeavesAFailureNoticeWithTheTextAndTheReplyAction() throws Exception {
        // The server knows only another chat, so the reply's chat answers 404.
        ApiStandIn api = standIn("5f0c7e1a-0000-4000-8000-0000000000ff");
        authToken("tok-1");

        reply("On my way");
        await(() -> !api.requests().isEmpty()
                && "Сообщение не отправлено".equals(String.valueOf(shown().extras.getCharSequence(Notification.EXTRA_TITLE))));

        // A 404 ends the attempt: no device-route retry and no read receipt follow.
        assertEquals(1, api.requests().size());
        assertEquals(404, api.requests().get(0).status);
        Notification notice = shown();
        // The failure notice keeps the typed text and offers the reply action again.
        assertTrue(String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).endsWith("On my way"));
        assertEquals(1, notice.actions.length);
        assertNotNull(notice.actions[0].getRemoteInputs());
        // the lock screen only learns that sending failed
        assertFalse(String.valueOf(notice.publicVersion.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("On my way"));
    }

    @Test
    public void aRejectedTokenFallsBackToTheDeviceRoute() throws Exception {
        ApiStandIn api = standIn(CHAT);
        authToken("revoked-token");

        reply("On my way");
        await(() -> api.requests().size() == 3 && shadowOf(nm).size() == 0);

        List<ApiStandIn.Request> requests = api.requests();
        // The revoked token gets 401, then the same message goes out on the device route with the
        // push credential.
        assertEquals(401, requests.get(0).status);
        assertEquals("/push/installations/chats/" + CHAT + "/messages", requests.get(1).path);
        assertEquals("cred-1", requests.get(1).json().getString("push_credential"));
        assertEquals(201, requests.get(1).status);
        // the read receipt takes the route that delivered the message
        assertEquals("/push/installations/chats/" + CHAT + "/read", requests.get(2).path);
    }

    @Test
    public void anExpiredJwtIsNeverSentAndTheDeviceRouteIsUsed() throws Exception {
        ApiStandIn api = standIn(CHAT);
        // The token expired a minute ago, so it is never sent.
        authToken(jwt(System.currentTimeMillis() / 1000 - 60));

        reply("On my way");
        await(() -> api.requests().size() == 2 && shadowOf(nm).size() == 0);

        for (ApiStandIn.Request request : api.requests()) {
            assertTrue(request.path, request.path.startsWith("/push/installations/chats/"));
            // None of the requests carries an Authorization header.
            assertEquals(null, request.authorization);
        }
    }

    private Notification shown() {
        // Returns an empty Notification when none is active, so the polling condition can read its
        // extras before the notice is posted.
        return nm.getActiveNotifications().length == 0 ? new Notification() : nm.getActiveNotifications()[0].getNotification();
    }
}
