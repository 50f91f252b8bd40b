/*
 * Calls DeviceInfoPlugin's getInfo through the page bridge and checks the platform name and the
 * version name and code the app's manifest reports under the test build.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;

import java.util.List;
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
public class DeviceInfoPluginTest {

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        PluginHostActivity.plugins = List.of(DeviceInfoPlugin.class);
    }

    @Test
    public void infoCarriesThePlatformAndTheManifestsVersion() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            JSONObject info = PageCalls.data(page.call("DeviceInfo", "getInfo", null));
            assertEquals("android", info.getString("platform"));
            // The version arrives as the string 1.0.0 and the build as the number 1, both as the
            // test build's manifest declares them.
            assertEquals("1.0.0", info.getString("appVersion"));
            assertEquals(1, info.getLong("appBuild"));
        }
    }
}
