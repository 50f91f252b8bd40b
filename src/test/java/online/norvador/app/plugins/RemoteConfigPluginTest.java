package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import online.norvador.app.testing.PageBridge;
import online.norvador.app.testing.PluginHostActivity;
import online.norvador.app.testing.StandIn;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigPluginTest {

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        // The host reads this list when each activity is built, so both tests set it first.
        PluginHostActivity.plugins = List.of(RemoteConfigPlugin.class);
    }

    @Test
    public void fetchedConfigIsServedToThePageWithTheApiPinned() throws Exception {
        // The served config has a plain key, a nested section and an api block whose baseUrl
        // differs from the build's endpoint.
        StandIn.reset(new JSONObject().put("remote_config", new JSONObject()
                .put("greeting", "privet")
                .put("calls", new JSONObject().put("ringtoneDuration", 45000))
                .put("api", new JSONObject().put("baseUrl", "https://elsewhere.example/api").put("region", "eu"))));
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // The fetch reports its own success flag inside the data, checked apart from the
            // bridge call's success.
            JSONObject fetched = data(page, "fetchConfig", null);
            assertTrue(fetched.toString(), fetched.getBoolean("success"));

            assertEquals("privet", data(page, "getValue", new JSONObject().put("key", "greeting")).getString("value"));
            // getSection wraps the section's content under "config"; 45000 comes back as the
            // number that was served.
            assertEquals(45000, data(page, "getSection", new JSONObject().put("section", "calls"))
                    .getJSONObject("config").getInt("ringtoneDuration"));
            // A served api.baseUrl never replaces the build's own endpoint; other api keys stay.
            JSONObject api = data(page, "getConfig", null).getJSONObject("config").getJSONObject("api");
            assertEquals(ApiConfig.API_BASE_URL, api.getString("baseUrl"));
            assertEquals("eu", api.getString("region"));
            // The native readers see the fetched config too.
            assertEquals("45000", NorvaDorUtils.getRemoteConfigString(controller.get(), "calls.ringtoneDuration"));
        }
    }

    @Test
    public void setValueIsKeptAcrossLoads() throws Exception {
        // The first activity reads a default and then sets a value; closing it ends that load
        // before the second begins.
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // With nothing stored for "theme", getValue returns the "default" passed in the
            // options.
            assertEquals("fallback", data(page, "getValue",
                    new JSONObject().put("key", "theme").put("default", "fallback")).getString("value"));
            data(page, "setValue", new JSONObject().put("key", "theme").put("value", "dark"));
        }
        // A new activity brings a new plugin instance, so "dark" here must come from storage, not
        // from the earlier object.
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            assertEquals("dark", data(page, "getValue", new JSONObject().put("key", "theme")).getString("value"));
            // The built-in defaults stay beside the value set.
            assertTrue(data(page, "getSection", new JSONObject().put("section", "features")).getBoolean("found"));
        }
    }

    private static JSONObject data(PageBridge page, String method, JSONObject options) throws Exception {
        JSONObject answer = page.call("RemoteConfig", method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }
}
