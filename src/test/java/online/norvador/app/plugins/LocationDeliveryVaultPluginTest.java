/*
 * Exercises the LocationDeliveryVault plugin through the page bridge: storing a session record,
 * reading it back and clearing it, where each guarded write or clear must name the stored record
 * through an expected binding of session id, installation id, auth session id and session version.
 * The first test walks one record from version 1 to 2 and then removes it; the second feeds
 * records that each break one field and checks that nothing is stored.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
public class LocationDeliveryVaultPluginTest {
    private static final String SESSION = "0f8c2a1e-5b7d-4c3e-9a10-2b3c4d5e6f70";
    private static final String AUTH_SESSION = "7e6d5c4b-3a29-4180-8f7e-6d5c4b3a2918";

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        PluginHostActivity.plugins = List.of(LocationDeliveryVaultPlugin.class);
    }

    /**
     * The outer "version" stays 1 while sessionVersion varies, and only sessionVersion is carried
     * in bindings; the capabilities are 43 characters, while a "short" one is rejected.
     */
    private static JSONObject record(long version) throws Exception {
        return new JSONObject().put("version", 1).put("state", "ACTIVE").put("accountId", "acc-1")
                .put("authSessionId", AUTH_SESSION).put("installationId", "inst-1")
                .put("sessionId", SESSION).put("sessionVersion", version)
                .put("accessToken", "aaa.bbb.ccc")
                .put("refreshCapability", "r".repeat(43)).put("revokeCapability", "v".repeat(43));
    }

    /**
     * The session id is upper-cased, yet binding(1) matches the stored lowercase record below, so
     * the session id comparison ignores case.
     */
    private static JSONObject binding(long version) throws Exception {
        return new JSONObject().put("sessionId", SESSION.toUpperCase()).put("installationId", "inst-1")
                .put("authSessionId", AUTH_SESSION).put("sessionVersion", version);
    }

    @Test
    public void replaceReadAndClearIfExactFollowTheStoredBinding() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // allowAbsent lets the first write succeed while nothing is stored yet.
            assertTrue(data(page, "replace", new JSONObject().put("record", record(1)).put("allowAbsent", true))
                    .getBoolean("stored"));
            assertEquals(1, data(page, "read", null).getJSONObject("record").getLong("sessionVersion"));

            // A writer that does not name the stored record is superseded and changes nothing.
            JSONObject stale = data(page, "replace", new JSONObject().put("record", record(3)).put("expected", binding(2)));
            // Expected version 2 against a stored version 1 is superseded, and the stored record
            // keeps version 1.
            assertTrue(stale.getBoolean("superseded"));
            assertFalse(stale.getBoolean("stored"));
            // Naming version 1 correctly replaces it with version 2.
            assertTrue(data(page, "replace", new JSONObject().put("record", record(2)).put("expected", binding(1)))
                    .getBoolean("stored"));
            assertEquals(2, data(page, "read", null).getJSONObject("record").getLong("sessionVersion"));

            // After the update, binding(1) no longer names the stored record, so the clear is
            // refused as superseded.
            assertTrue(data(page, "clearIfExact", new JSONObject().put("expected", binding(1))).getBoolean("superseded"));
            assertTrue(data(page, "clearIfExact", new JSONObject().put("expected", binding(2))).getBoolean("removed"));
            assertTrue(data(page, "read", null).isNull("record"));
            // Clearing an empty vault reports missing rather than failing.
            assertTrue(data(page, "clearIfExact", new JSONObject().put("expected", binding(2))).getBoolean("missing"));
        }
    }

    @Test
    public void invalidRecordsAreRejectedAndNothingIsStored() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // Each entry breaks a single field of an otherwise valid record: a session id not in
            // UUID form, a fractional version, a token without three dot-separated parts, a short
            // capability and an empty installation id.
            JSONObject[] invalid = {
                record(1).put("sessionId", "not-a-session"),
                record(1).put("sessionVersion", 1.5),
                record(1).put("accessToken", "no-jwt"),
                record(1).put("refreshCapability", "short"),
                record(1).put("installationId", ""),
            };
            for (JSONObject bad : invalid) {
                JSONObject answer = page.call("LocationDeliveryVault", "replace",
                        new JSONObject().put("record", bad).put("allowAbsent", true));
                assertFalse(bad.toString(), answer.getBoolean("success"));
                assertEquals("INVALID_RECORD", answer.getJSONObject("error").getString("message"));
            }
            // A null record confirms that none of the rejected writes stored anything.
            assertTrue(data(page, "read", null).isNull("record"));
            // With null options the clear has no binding to compare, which the plugin reports as
            // an error.
            JSONObject unbound = page.call("LocationDeliveryVault", "clearIfExact", null);
            assertEquals("EXPECTED_BINDING_REQUIRED", unbound.getJSONObject("error").getString("message"));
        }
    }

    /**
     * Asserts success, printing the whole answer on failure, and returns its "data" object.
     */
    private static JSONObject data(PageBridge page, String method, JSONObject options) throws Exception {
        JSONObject answer = page.call("LocationDeliveryVault", method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }
}
