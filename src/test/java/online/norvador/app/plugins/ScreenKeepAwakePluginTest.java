/*
 * Checks that the keep-awake plugin sets and clears FLAG_KEEP_SCREEN_ON on the host activity's
 * window. The enabled value in each answer and in isEnabled must follow the flag, read straight
 * from the window attributes after each call. PageCalls.data fails the test on any unsuccessful
 * answer.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import java.util.List;
import online.norvador.app.testing.PageBridge;
import online.norvador.app.testing.PluginHostActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenKeepAwakePluginTest {

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        // The host reads this list when the activity is built.
        PluginHostActivity.plugins = List.of(ScreenKeepAwakePlugin.class);
    }

    @Test
    public void enableSetsAndDisableClearsTheKeepScreenOnFlag() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());

            assertTrue(PageCalls.data(page.call("ScreenKeepAwake", "enable", null)).getBoolean("enabled"));
            // Masking the flags with FLAG_KEEP_SCREEN_ON yields the flag itself when it is set,
            // and 0 once disable has cleared it.
            assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, controller.get().getWindow()
                    .getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            assertTrue(PageCalls.data(page.call("ScreenKeepAwake", "isEnabled", null)).getBoolean("enabled"));

            assertFalse(PageCalls.data(page.call("ScreenKeepAwake", "disable", null)).getBoolean("enabled"));
            assertEquals(0, controller.get().getWindow()
                    .getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            assertFalse(PageCalls.data(page.call("ScreenKeepAwake", "isEnabled", null)).getBoolean("enabled"));
        }
    }
}
