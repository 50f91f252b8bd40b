package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import apiserver.ApiStandIn;
import com.google.firebase.provider.FirebaseInitProvider;
import java.util.List;
import java.util.UUID;
import online.norvador.app.testing.StandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NorvaDorFirebaseMessagingServiceTest {
    private static final String CHAT = "5f0c7e1a-0000-4000-8000-00000000000a";
    private static final String FIRST = "5f0c7e1a-0000-4000-8000-00000000000b";
    private static final String SECOND = "5f0c7e1a-0000-4000-8000-00000000000c";

    private Context context;
    private NotificationManager nm;
    private NorvaDorFirebaseMessagingService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        nm = context.getSystemService(NotificationManager.class);
        // Initialises Firebase through its content provider before the service is created.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "online.norvador.app.firebaseinitprovider");
        PushTokenSyncWorkerTest.synchronousWorkManager(context);
        PushInstallationHelper.activateInstallation(context, "inst-1", "cred-1");
        context.getSharedPreferences("secure_storage", Context.MODE_PRIVATE).edit().putString("auth_token", "tok-1").commit();
        // The flag is static, so it is reset before each test rather than carried over.
        NorvaDorFirebaseMessagingService.foreground = false;
        service = Robolectric.setupService(NorvaDorFirebaseMessagingService.class);
    }

    private ApiStandIn standIn() throws Exception {
        return StandIn.reset(new JSONObject().put("tokens", new JSONArray().put("tok-1"))
                .put("installations", new JSONArray().put(new JSONObject().put("installation_id", "inst-1")
                        .put("application_id", context.getPackageName()).put("push_credential", "cred-1")))
                .put("chats", new JSONObject().put(CHAT, new JSONObject().put("type", "direct")
                        .put("messages", new JSONObject()
                                .put(FIRST, new JSONObject().put("title", "Anna").put("body", "Are you near?"))
                                .put(SECOND, new JSONObject().put("title", "Anna").put("body", "I see your car"))))));
    }

    /** Delivers a data message to the service as Firebase's receiver hands it over. */
    private void push(String messageId) {
        // Each delivery gets a fresh google.message_id, so Firebase's duplicate check does not
        // drop the second push.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", UUID.randomUUID().toString())
                .putExtra("type", "new_message").putExtra("chat_type", "direct")
                .putExtra("chat_id", CHAT).putExtra("message_id", messageId));
    }

    private static List<NotificationCompat.MessagingStyle.Message> messages(Notification notification) {
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification).getMessages();
    }

    @Test
    public void aChatPushShowsTheServersPreviewAndTheNextOneJoinsTheConversation() throws Exception {
        ApiStandIn api = standIn();

        push(FIRST);
        push(SECOND);

        // Both pushes end up in a single notification under the chat's tag, not two.
        assertEquals(1, nm.getActiveNotifications().length);
        assertEquals("chat:" + CHAT, nm.getActiveNotifications()[0].getTag());
        Notification shown = nm.getActiveNotifications()[0].getNotification();
        List<NotificationCompat.MessagingStyle.Message> conversation = messages(shown);
        assertEquals(2, conversation.size());
        assertEquals("Are you near?", conversation.get(0).getText().toString());
        assertEquals("I see your car", conversation.get(1).getText().toString());
        assertEquals("Anna", conversation.get(1).getPerson().getName().toString());
        // The first request is the preview fetch, authorised with the stored token.
        assertEquals("Bearer tok-1", api.requests().get(0).authorization);
        assertEquals("/notifications/message-preview", api.requests().get(0).path);
        // a direct chat can be answered from the notification
        assertNotNull(shown.actions[0].getRemoteInputs());
    }

    @Test
    public void aPreviewTheServerWithholdsShowsNothing() throws Exception {
        standIn();

        push("5f0c7e1a-0000-4000-8000-0000000000ff");

        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void aNewTokenIsKeptPendingAndSyncedToTheBackend() throws Exception {
        ApiStandIn api = standIn();

        // The intent Firebase uses to hand over a refreshed token.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-2"));

        assertEquals("fcm-token-2", NorvaDorUtils.loadPendingToken(context).token);
        // The token reaches the backend only once the sync work runs.
        PushTokenSyncWorkerTest.syncWork(context);
        assertEquals("/push/installations/token", api.requests().get(0).path);
        assertEquals("fcm-token-2", api.state().getJSONArray("installations").getJSONObject(0).getString("fcm_token"));
    }
}
