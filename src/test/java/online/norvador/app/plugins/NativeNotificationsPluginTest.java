/*
 * Drives the NativeNotifications plugin from the page against notifications that are actually
 * posted. Two chat notifications and two under the "type:request_update" tag are posted first.
 * cancelChatNotifications is given a bare chat id, and both the "chat:<id>" notification and its
 * KeyedLockCache entry must go. cancelByKey must remove every notification under its tag. An empty
 * key or a missing chatId is refused with success false and cancels nothing.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import androidx.core.app.NotificationCompat;
import java.util.List;
import online.norvador.app.R;
import online.norvador.app.testing.PageBridge;
import online.norvador.app.testing.PluginHostActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeNotificationsPluginTest {

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        PluginHostActivity.plugins = List.of(NativeNotificationsPlugin.class);
    }

    /**
     * Minimal notification on "roadhelp_channel"; NotificationManager refuses to post one without
     * a small icon.
     */
    private static Notification notice(Context context) {
        return new NotificationCompat.Builder(context, "roadhelp_channel")
                .setSmallIcon(R.drawable.ic_stat_notification).setContentTitle("t").build();
    }

    @Test
    public void thePageCancelsAChatsNotificationsAndAnEmptyKeyIsRejected() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            Context context = controller.get();
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            String chatKey = "chat:5f0c7e1a-0000-4000-8000-000000000001";
            // the id the messaging service posts a conversation under: 2000 + |hash % 100000|
            int chatId = 2000 + Math.abs(chatKey.hashCode() % 100000);
            nm.notify(chatKey, chatId, notice(context));
            nm.notify("type:request_update", 2000 + Math.abs("type:request_update".hashCode() % 100000), notice(context));
            // A second notification under the same tag but with id 0. The later assertion shows
            // cancelByKey removes it too, not only the one under the hashed id.
            nm.notify("type:request_update", 0, notice(context));
            nm.notify("chat:other", 2000 + Math.abs("chat:other".hashCode() % 100000), notice(context));
            // Registers a lock for the chat key so the call can be seen to discard it.
            KeyedLockCache.obtainLock(chatKey);
            PageBridge page = new PageBridge(controller.get().getBridge());

            JSONObject answer = page.call("NativeNotifications", "cancelChatNotifications",
                    new JSONObject().put("chatId", "5f0c7e1a-0000-4000-8000-000000000001"));
            assertTrue(answer.toString(), answer.getJSONObject("data").getBoolean("success"));
            assertFalse(KeyedLockCache.locks.containsKey(chatKey));

            answer = page.call("NativeNotifications", "cancelByKey", new JSONObject().put("key", "type:request_update"));
            assertTrue(answer.toString(), answer.getJSONObject("data").getBoolean("success"));
            // only the other chat's notification is left
            assertEquals(1, shadowOf(nm).size());
            assertEquals("chat:other", nm.getActiveNotifications()[0].getTag());

            answer = page.call("NativeNotifications", "cancelByKey", new JSONObject().put("key", ""));
            assertFalse(answer.toString(), answer.getBoolean("success"));
            assertEquals("key is required", answer.getJSONObject("error").getString("message"));
            // A call with no chatId is refused as well. The count staying at 1 shows that neither
            // refused call cancelled the remaining notification.
            answer = page.call("NativeNotifications", "cancelChatNotifications", new JSONObject());
            assertFalse(answer.toString(), answer.getBoolean("success"));
            assertEquals(1, shadowOf(nm).size());
        }
    }
}
