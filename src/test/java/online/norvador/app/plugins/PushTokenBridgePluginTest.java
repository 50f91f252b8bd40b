package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import androidx.core.app.NotificationCompat;
import apiserver.ApiStandIn;
import com.google.firebase.provider.FirebaseInitProvider;
import java.util.List;
import online.norvador.app.R;
import online.norvador.app.testing.PageBridge;
import online.norvador.app.testing.PluginHostActivity;
import online.norvador.app.testing.StandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTokenBridgePluginTest {
    private ActivityController<PluginHostActivity> controller;
    private Context context;
    private PageBridge page;

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        // The host activity reads this static list when it is built, so it has to be set before
        // buildActivity.
        PluginHostActivity.plugins = List.of(PushTokenBridgePlugin.class);
        controller = Robolectric.buildActivity(PluginHostActivity.class).setup();
        context = controller.get().getApplicationContext();
        // Firebase starts as in the app: its init provider, from the google-services resources
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "online.norvador.app.firebaseinitprovider");
        // WorkManager is replaced here, before any plugin call enqueues sync work, so that work
        // runs on the test thread when syncWork idles the looper.
        PushTokenSyncWorkerTest.synchronousWorkManager(context);
        page = new PageBridge(controller.get().getBridge());
        // The same token goes into both files; later assertions check secure_storage for whether
        // logout deleted it.
        for (String prefs : new String[] {"secure_storage", "CapacitorStorage"}) {
            context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("auth_token", "tok-1").commit();
        }
    }

    private ApiStandIn standIn() throws Exception {
        // Backend state holds "tok-1" as a known auth token and one installation for this package
        // with credential "cred-1", matching what the tests configure.
        return StandIn.reset(new JSONObject().put("tokens", new JSONArray().put("tok-1"))
                .put("installations", new JSONArray().put(new JSONObject().put("installation_id", "inst-1")
                        .put("application_id", context.getPackageName()).put("push_credential", "cred-1"))));
    }

    /**
     * The assertion message is the whole answer, so a failed call shows its error; on success only
     * the data object is returned.
     */
    private JSONObject call(String method, JSONObject options) throws Exception {
        JSONObject answer = page.call("PushTokenBridge", method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    @Test
    public void aConfiguredInstallationSyncsAndLogoutTearsItDown() throws Exception {
        ApiStandIn api = standIn();
        // On a fresh install expectedGeneration 0 matches, so the change is applied and the
        // generation goes from 0 to 1; the logout below raises it to 2.
        JSONObject configured = call("configureInstallation", new JSONObject()
                .put("installationId", "inst-1").put("credential", "cred-1").put("expectedGeneration", 0));
        assertTrue(configured.getBoolean("applied"));
        assertEquals(1, configured.getLong("generation"));
        PushTokenSyncWorkerTest.syncWork(context);
        assertEquals("/push/installations/locale", api.requests().get(0).path);
        assertEquals(202, api.requests().get(0).status);

        JSONObject installation = call("getInstallation", null);
        assertTrue(installation.getBoolean("configured"));
        assertEquals("cred-1", installation.getString("credential"));
        assertTrue(installation.getBoolean("registrationDesired"));

        // what a ringing call leaves behind
        NorvaDorFirebaseMessagingService.activeCallId = "call-1";
        // A notification on the missed-calls channel; after logout the shadow manager must report
        // no notifications at all.
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.notify(1002, new NotificationCompat.Builder(context, "missed_calls")
                .setSmallIcon(R.drawable.ic_stat_notification).setContentTitle("Missed call").build());
        context.getSharedPreferences("NorvaDorCalls", Context.MODE_PRIVATE).edit().putString("pending_action", "ANSWER").commit();
        // Handoff state with status 3 and call id "call-1"; logout must leave it at status 1 with
        // no call id.
        CallHelper.saveHandoffState(context, new CallHandoffState(3, 4L, System.currentTimeMillis(), "call-1"));

        // expectedAuthToken equals the stored "tok-1", which is what lets deactivation go ahead.
        JSONObject logout = call("deactivateInstallation", new JSONObject().put("expectedAuthToken", "tok-1"));

        assertTrue(logout.getBoolean("deactivated"));
        assertTrue(logout.getBoolean("authCredentialDeleted"));
        assertEquals(2, logout.getLong("generation"));
        assertEquals("inst-1", logout.getString("installationId"));
        // The auth credential is gone from secure_storage, matching authCredentialDeleted in the
        // answer.
        assertNull(context.getSharedPreferences("secure_storage", Context.MODE_PRIVATE).getString("auth_token", null));
        assertNull(NorvaDorFirebaseMessagingService.activeCallId);
        assertEquals(0, shadowOf(nm).size());
        // The pending "ANSWER" action written above is cleared with the rest of that preference
        // file.
        assertTrue(context.getSharedPreferences("NorvaDorCalls", Context.MODE_PRIVATE).getAll().isEmpty());
        CallHandoffState handoff = CallHelper.loadHandoffState(context);
        assertEquals(1, handoff.status);
        assertNull(handoff.callId);
        // the backend revokes the installation
        PushTokenSyncWorkerTest.syncWork(context);
        // The last request is taken because the earlier locale sync is still in the recorded list.
        ApiStandIn.Request revoke = api.requests().get(api.requests().size() - 1);
        assertEquals("/push/installations/revoke", revoke.path);
        assertEquals(202, revoke.status);
        assertTrue(api.state().getJSONArray("installations").getJSONObject(0).getBoolean("revoked"));
        // Once revoked, the installation no longer asks to be registered.
        assertFalse(call("getInstallation", null).getBoolean("registrationDesired"));
    }

    @Test
    public void aLogoutForAnotherAuthSessionChangesNothing() throws Exception {
        standIn();
        // expectedGeneration is passed as the string "0" here; the generation of 1 asserted below
        // shows the change still applied.
        call("configureInstallation", new JSONObject()
                .put("installationId", "inst-1").put("credential", "cred-1").put("expectedGeneration", "0"));

        // A token other than the stored "tok-1": deactivated is false, the generation stays 1, the
        // token stays and registration is still desired.
        JSONObject logout = call("deactivateInstallation", new JSONObject().put("expectedAuthToken", "tok-other"));

        assertFalse(logout.getBoolean("deactivated"));
        assertEquals(1, logout.getLong("generation"));
        assertEquals("tok-1", context.getSharedPreferences("secure_storage", Context.MODE_PRIVATE).getString("auth_token", null));
        assertTrue(call("getInstallation", null).getBoolean("registrationDesired"));
    }
}
