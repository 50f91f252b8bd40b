package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import online.norvador.app.testing.PageBridge;
import online.norvador.app.testing.PluginHostActivity;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import rustore.StoreApp;

@RunWith(RobolectricTestRunner.class)
public class RuStoreUpdatePluginTest {

    /** A build under another package name, as a debug or white-label build has. */
    public static class OtherPackageHost extends PluginHostActivity {
        @Override
        public String getPackageName() {
            // The plugin reads this name, and with it the check answers "non-store-build".
            return "online.norvador.app.dev";
        }
    }

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        // The host reads this list when the activity is built, so it is set before any test builds
        // one.
        PluginHostActivity.plugins = List.of(RuStoreUpdatePlugin.class);
    }

    @After
    public void tearDown() {
        // StoreApp holds its update state statically, so it is cleared to keep one test's update
        // from reaching the next.
        StoreApp.clear();
    }

    @Test
    public void checkForUpdateWithoutAnUpdateInTheStoreIsNotAvailable() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // No update is registered, so the answer is a plain unavailable with no reason key,
            // unlike the non-store case.
            JSONObject answer = page.call("RuStoreUpdate", "checkForUpdate", null);
            assertTrue(answer.toString(), answer.getBoolean("success"));
            assertFalse(answer.toString(), answer.getJSONObject("data").getBoolean("available"));
            assertFalse(answer.toString(), answer.getJSONObject("data").has("reason"));
        }
    }

    @Test
    public void flexibleUpdateStartsReportsItsInstallStateAndCompletes() throws Exception {
        // The update is registered for the store package; the 2048 given here comes back later as
        // bytesDownloaded.
        StoreApp.setUpdate("online.norvador.app", 2, "1.1.0", 2048, "Fixes");
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // checkForUpdate must come first: the start calls below are refused until an update
            // has been checked and found.
            JSONObject info = page.call("RuStoreUpdate", "checkForUpdate", null).getJSONObject("data");
            assertTrue(info.toString(), info.getBoolean("available"));
            assertEquals("1.1.0", info.getString("versionName"));
            assertTrue(info.toString(), info.getBoolean("flexibleAllowed"));

            JSONObject started = page.call("RuStoreUpdate", "startFlexibleUpdate", null);
            assertTrue(started.toString(), started.getBoolean("success"));
            // The flexible start answers with the activity result code, RESULT_OK here.
            assertEquals(Activity.RESULT_OK, started.getJSONObject("data").getInt("resultCode"));

            // The store app broadcasts the finished download; the plugin keeps the event until
            // the page listens.
            StoreApp.sendInstallState(controller.get(), "online.norvador.app", 1, 2048, 2048, 0);
            // Adding the listener delivers the event held since the broadcast, so this call's data
            // is the event itself.
            JSONObject event = page.call("RuStoreUpdate", "addListener",
                    new JSONObject().put("eventName", "installStateChanged")).getJSONObject("data");
            assertTrue(event.toString(), event.getBoolean("downloaded"));
            assertEquals(2048, event.getLong("bytesDownloaded"));

            // Completion succeeds only after the downloaded state above has been reported.
            JSONObject completed = page.call("RuStoreUpdate", "completeFlexibleUpdate", null);
            assertTrue(completed.toString(), completed.getBoolean("success"));
        }
    }

    @Test
    public void startWithoutAnAvailableCheckedUpdateIsRejected() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // No checkForUpdate has run yet, so the start is refused with the check-first message.
            JSONObject unchecked = page.call("RuStoreUpdate", "startImmediateUpdate", null);
            assertFalse(unchecked.toString(), unchecked.getBoolean("success"));
            assertEquals("Call checkForUpdate before starting the RuStore update",
                    unchecked.getJSONObject("error").getString("message"));

            // Now checked but with no update registered, a start is refused with a different
            // message.
            page.call("RuStoreUpdate", "checkForUpdate", null);
            JSONObject noUpdate = page.call("RuStoreUpdate", "startFlexibleUpdate", null);
            assertFalse(noUpdate.toString(), noUpdate.getBoolean("success"));
            assertEquals("RuStore update is not available", noUpdate.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void otherPackagesAreNotStoreBuilds() throws Exception {
        // The update is registered under the dev package name itself, so the refusal below comes
        // from the package check, not from a missing update.
        StoreApp.setUpdate("online.norvador.app.dev", 2, "1.1.0", 2048, "Fixes");
        try (ActivityController<OtherPackageHost> controller =
                     Robolectric.buildActivity(OtherPackageHost.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            JSONObject answer = page.call("RuStoreUpdate", "checkForUpdate", null).getJSONObject("data");
            assertFalse(answer.toString(), answer.getBoolean("available"));
            assertEquals("non-store-build", answer.getString("reason"));
            // Start is refused for the non-store build even though checkForUpdate ran just before.
            JSONObject start = page.call("RuStoreUpdate", "startFlexibleUpdate", null);
            assertEquals("RuStore updates are disabled for non-store builds",
                    start.getJSONObject("error").getString("message"));
        }
    }
}
