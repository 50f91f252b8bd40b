/*
 * Checks that a message the page sends to the NativeLog plugin reaches logcat under the "JSLog"
 * tag with its bearer token replaced by "[REDACTED]". The host activity loads only this plugin,
 * and the app is marked debuggable before the call.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import online.norvador.app.testing.PageBridge;
import online.norvador.app.testing.PluginHostActivity;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeLogPluginTest {

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        PluginHostActivity.plugins = List.of(NativeLogPlugin.class);
    }

    @Test
    public void logFromThePageIsRedactedBeforeLogcat() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            // The flag is set after setup but before the call, so the plugin sees a debuggable app
            // when it handles the message.
            controller.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            PageBridge page = new PageBridge(controller.get().getBridge());
            JSONObject answer = page.call("NativeLog", "log",
                    new JSONObject().put("message", "auth Bearer abc.def-123 ok").put("level", "info"));
            assertTrue(answer.toString(), answer.getBoolean("success"));
            // Takes the first JSLog entry, so nothing else may be logged under that tag earlier in
            // the test.
            String logged = ShadowLog.getLogsForTag("JSLog").get(0).msg;
            assertTrue(logged, logged.contains("[REDACTED]"));
            assertFalse(logged, logged.contains("abc.def-123"));
        }
    }
}
