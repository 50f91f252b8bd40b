/*
 * Robolectric tests that launch MainActivity from a launcher intent and drive its Capacitor bridge
 * through PageBridge. Each test gets a fresh activity from start and tears it down in stop. Tests
 * deliver intents with controller.newIntent, then read what reached the page: evaluated scripts,
 * answers to plugin calls or listener events. They cover startup (crash handler and plugin
 * registration), push-tap routing, incoming-call intents saved to the "NorvaDorCalls" preferences,
 * and shared text.
 */
package online.norvador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import java.util.List;
import online.norvador.app.plugins.CrashReportHandler;
import online.norvador.app.testing.PageBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private PageBridge page;

    @Before
    public void start() {
        PageBridge.installWebViewPackage();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, so the bridge exists before PageBridge wraps it.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        page = new PageBridge(controller.get().getBridge());
    }

    @After
    public void stop() {
        // Runs the rest of the lifecycle so the next test does not inherit a live activity.
        controller.pause().stop().destroy();
    }

    @Test
    public void appStartsWithEveryPluginAndAnswersThePage() throws Exception {
        // The handler is checked as the process-wide default, so it must already be installed when
        // setup returns.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler);
        for (String name : new String[] {"ActivityRecognition", "AudioSession", "BackgroundLocation", "CallKit",
                "CrashReports", "DeviceInfo", "ExternalApp", "FileDownload", "Haptics", "LocationDeliveryVault",
                "NativeLog", "NativeNotifications", "NativeSensors", "NativeTTS", "NetworkStatus", "PushTokenBridge",
                "RemoteConfig", "RuStoreUpdate", "ScreenKeepAwake", "SecureStorage", "ShareTarget",
                "SmartLocation", "VoiceInput", "WifiRtt"}) {
            // The message is the plugin name, so a failure names the plugin that is not
            // registered.
            assertNotNull(name, controller.get().getBridge().getPlugin(name));
        }
        // A NativeLog round trip shows that page calls reach a plugin and get an answer back.
        JSONObject answer = page.call("NativeLog", "log", new JSONObject().put("message", "hello").put("level", "info"));
        assertTrue(answer.toString(), answer.getBoolean("success"));
    }

    @Test
    public void pushTapHandsOnlyAnAllowedRouteToThePage() throws Exception {
        // Drains the scripts run so far, so the next newScripts call returns only those caused by
        // the two intents below.
        page.newScripts();
        // A typed tap with a chat id; the test expects it to become the route /direct-chat/abc_12.
        controller.newIntent(new Intent("PUSH_NOTIFICATION_TAP")
                .putExtra("type", "new_message").putExtra("chat_id", "abc_12"));
        // A URL with a ".." segment; the single-navigation check below requires that it produce no
        // navigation.
        controller.newIntent(new Intent("PUSH_NOTIFICATION_TAP").putExtra("url", "/chat/../admin"));
        // Runs the tasks the intents posted to the main looper, so their scripts exist before they
        // are read.
        ShadowLooper.idleMainLooper();
        List<String> scripts = page.newScripts();
        String navigation = null;
        for (String script : scripts) {
            if (script.contains("pushNotificationNavigation")) {
                assertNull("one navigation only: " + scripts, navigation);
                navigation = script;
            }
        }
        assertNotNull(scripts.toString(), navigation);
        // The JSON in the script may escape slashes as "\/", so they are unescaped before matching
        // the path.
        assertTrue(navigation, navigation.replace("\\/", "/").contains("\"path\":\"/direct-chat/abc_12\""));
    }

    @Test
    public void callIntentIsKeptPendingAndReachesCallKit() throws Exception {
        // The listener is added before the intent is sent, so the callAction event is captured.
        String listener = page.listen("CallKit", "callAction");
        controller.newIntent(new Intent("INCOMING_CALL").putExtra("call_id", "c-1")
                .putExtra("caller_name", "Anna").putExtra("call_type", "video"));
        SharedPreferences prefs = controller.get().getSharedPreferences("NorvaDorCalls", 0);
        // The action and call id stay in preferences even after the event reached the page.
        assertEquals("INCOMING_CALL", prefs.getString("pending_action", null));
        assertEquals("c-1", prefs.getString("pending_call_id", null));
        List<JSONObject> events = PageBridge.events(listener);
        assertEquals(events.toString(), 1, events.size());
        assertEquals("c-1", events.get(0).getString("callId"));

        // A warm-up start keeps the call's data before its task goes back.
        try (ActivityController<MainActivity> warmUp = Robolectric.buildActivity(MainActivity.class,
                new Intent("WARM_UP_FOR_CALL").putExtra("call_id", "c-2")).setup()) {
            // The warm-up start for c-2 overwrites the pending call id while its controller is
            // open; try-with-resources closes that second activity.
            assertEquals("c-2", prefs.getString("pending_call_id", null));
        }
    }

    @Test
    public void sharedTextReachesShareTarget() throws Exception {
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this"));
        // consume answers with the stored share, so the sent text must appear in the reply.
        JSONObject answer = page.call("ShareTarget", "consume", new JSONObject());
        assertTrue(answer.toString(), answer.toString().contains("look at this"));
    }
}
