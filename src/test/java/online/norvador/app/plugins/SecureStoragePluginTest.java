/*
 * Drives the secure-storage plugin through set, get, keys and removeIfExact on one page. The test
 * stores two entries, lists their keys, then shows that removeIfExact deletes an entry only when
 * the expected value equals the stored one. A stale value leaves the entry in place, and after
 * deletion only the other key remains. call() fails the test on an unsuccessful answer and returns
 * its data.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
public class SecureStoragePluginTest {

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        // The host reads this list when the activity is built.
        PluginHostActivity.plugins = List.of(SecureStoragePlugin.class);
    }

    @Test
    public void setGetKeysAndRemoveIfExactOnlyForTheStoredValue() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            call(page, "set", new JSONObject().put("key", "auth_token").put("value", "tok-1"));
            call(page, "set", new JSONObject().put("key", "user").put("value", "u-9"));

            assertEquals("tok-1", call(page, "get", new JSONObject().put("key", "auth_token")).getString("value"));
            JSONArray keys = call(page, "keys", null).getJSONArray("keys");
            // Both keys are listed; membership is checked by string search, so their order does
            // not matter.
            assertEquals(2, keys.length());
            assertTrue(keys.toString(), keys.toString().contains("auth_token") && keys.toString().contains("user"));

            // A stale expected value leaves the newer entry in place.
            assertFalse(call(page, "removeIfExact",
                    new JSONObject().put("key", "auth_token").put("expectedValue", "tok-0")).getBoolean("deleted"));
            // The entry is unchanged after the refused removal.
            assertEquals("tok-1", call(page, "get", new JSONObject().put("key", "auth_token")).getString("value"));

            // The expected value now matches the stored one, so the entry is deleted.
            assertTrue(call(page, "removeIfExact",
                    new JSONObject().put("key", "auth_token").put("expectedValue", "tok-1")).getBoolean("deleted"));
            // isNull holds whether "value" comes back as JSON null or is left out.
            assertTrue(call(page, "get", new JSONObject().put("key", "auth_token")).isNull("value"));
            // Only "user" remains after the deletion.
            assertEquals(1, call(page, "keys", null).getJSONArray("keys").length());
        }
    }

    private static JSONObject call(PageBridge page, String method, JSONObject options) throws Exception {
        JSONObject answer = page.call("SecureStorage", method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }
}
