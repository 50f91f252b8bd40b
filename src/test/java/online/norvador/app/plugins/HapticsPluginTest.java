/*
 * Drives the Haptics plugin through a page bridge inside a Robolectric host activity and checks
 * the outcome on the shadow of the default vibrator. Each test builds and closes its own
 * PluginHostActivity, calls a plugin method with JSON options as a page would, and reads the
 * "success" flag of the answer. setUp must run before the activity is built, because the host
 * activity takes its plugins from a static list.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.VibratorManager;
import java.util.List;
import online.norvador.app.testing.PageBridge;
import online.norvador.app.testing.PluginHostActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class HapticsPluginTest {

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        // The field is static, so it is reset before every test; the host activity built
        // afterwards gets only the Haptics plugin.
        PluginHostActivity.plugins = List.of(HapticsPlugin.class);
    }

    @Test
    public void patternAndDurationFromThePageVibrateAndAnEmptyPatternIsRejected() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            ShadowVibrator vibrator = shadowOf(((VibratorManager) controller.get()
                    .getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator());

            JSONObject empty = page.call("Haptics", "vibratePattern", new JSONObject().put("pattern", new JSONArray()));
            assertFalse(empty.toString(), empty.getBoolean("success"));
            // A null pattern shows the rejected call never reached the vibrator.
            assertNull(vibrator.getPattern());

            // The quoted "300" shows string steps are read as numbers: [0, 200, 100, "300"] plays
            // as {0, 200, 100, 300}.
            JSONObject played = page.call("Haptics", "vibratePattern",
                    new JSONObject().put("pattern", new JSONArray("[0, 200, 100, \"300\"]")));
            assertEquals(played.toString(), true, played.getBoolean("success"));
            assertArrayEquals(new long[] {0, 200, 100, 300}, vibrator.getPattern());
            // A repeat index of -1 is the Android value for playing the pattern once.
            assertEquals(-1, vibrator.getRepeat());

            JSONObject single = page.call("Haptics", "vibrate", new JSONObject().put("duration", 250));
            assertEquals(single.toString(), true, single.getBoolean("success"));
            assertEquals(250, vibrator.getMilliseconds());
        }
    }

    @Test
    public void patternWithANegativeOrNonNumericStepIsRejected() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // One negative duration and one non-numeric string; either one is enough to fail the
            // whole pattern.
            for (String pattern : new String[] {"[0, -200]", "[0, \"long\"]"}) {
                JSONObject answer = page.call("Haptics", "vibratePattern",
                        new JSONObject().put("pattern", new JSONArray(pattern)));
                assertFalse(answer.toString(), answer.getBoolean("success"));
            }
        }
    }
}
