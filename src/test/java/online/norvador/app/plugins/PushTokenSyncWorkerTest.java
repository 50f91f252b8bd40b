package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import apiserver.ApiStandIn;
import online.norvador.app.testing.StandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class PushTokenSyncWorkerTest {
    private Context context;

    /** WorkManager for this test's application, running its work at once on the test thread. */
    static void synchronousWorkManager(Context context) {
        // the device is online: a validated network, which the sync's CONNECTED constraint waits for
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // as work-testing does: an in-memory database that the test (main) thread may use, and
        // this process as the app's default one, where WorkManager runs its work
        Configuration configuration = new Configuration.Builder()
                .setDefaultProcessName(Application.getProcessName())
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // The test WorkManager becomes the instance WorkManager.getInstance returns, so code under
        // test enqueues onto it.
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createTestWorkManager(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    /** The latest sync work, after its worker has run (a replaced one is left cancelled). */
    static WorkInfo syncWork(Context context) throws Exception {
        // Main-looper tasks run first, so work enqueued through them has finished before its info
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        WorkInfo latest = null;
        for (WorkInfo info : WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork("help-car-push-installation-sync").get()) {
            // The first info is always kept and later ones replace it only when not cancelled; so
            // [CANCELLED, SUCCEEDED] yields SUCCEEDED, while [CANCELLED] alone still yields that
            // cancelled entry.
            if (latest == null || info.getState() != WorkInfo.State.CANCELLED) latest = info;
        }
        return latest;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        synchronousWorkManager(context);
    }

    private ApiStandIn standIn(String credential) throws Exception {
        return StandIn.reset(new JSONObject().put("installations", new JSONArray().put(new JSONObject()
                .put("installation_id", "inst-1").put("application_id", context.getPackageName())
                .put("push_credential", credential))));
    }

    @Test
    public void onlyA202FromTheBackendEndsTheSync() throws Exception {
        ApiStandIn api = standIn("other-credential");
        long generation = PushInstallationHelper.activateInstallation(context, "inst-1", "cred-1");
        NorvaDorUtils.savePendingToken(context, "fcm-token-1");

        PushTokenSyncWorker.enqueueSync(context, generation);
        WorkInfo refused = syncWork(context);
        assertEquals(401, api.requests().get(0).status);
        // After a refused run the work is ENQUEUED again with one attempt counted, so a 401 leads
        // to a retry, not a failure.
        assertEquals(WorkInfo.State.ENQUEUED, refused.getState());
        assertEquals(1, refused.getRunAttemptCount());

        // Resetting with the matching credential and enqueueing the same generation again gives a
        // 202, which ends the work SUCCEEDED.
        api = standIn("cred-1");
        PushTokenSyncWorker.enqueueSync(context, generation);
        assertEquals(WorkInfo.State.SUCCEEDED, syncWork(context).getState());
        assertEquals("/push/installations/token", api.requests().get(0).path);
        assertEquals(202, api.requests().get(0).status);
        // The pending FCM token saved before the first run is what reaches the backend.
        assertEquals("fcm-token-1", api.state().getJSONArray("installations").getJSONObject(0).getString("fcm_token"));
    }

    @Test
    public void aSyncOfAnOlderGenerationSendsNothing() throws Exception {
        ApiStandIn api = standIn("cred-1");
        long generation = PushInstallationHelper.activateInstallation(context, "inst-1", "cred-1");
        // A second activation moves the generation past the one captured above, so a sync for the
        // older generation ends SUCCEEDED without sending any request.
        PushInstallationHelper.activateInstallation(context, "inst-1", "cred-1");

        PushTokenSyncWorker.enqueueSync(context, generation);
        assertEquals(WorkInfo.State.SUCCEEDED, syncWork(context).getState());
        assertTrue(api.requests().isEmpty());
    }
}
