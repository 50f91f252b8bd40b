/*
 * Opens IncomingCallActivity as the ringing notification would and checks the answer and decline
 * buttons against the requests the ApiStandIn server records. setUp puts WorkManager into
 * synchronous mode, loads a server where tok-1 is valid and call-1 is ringing, stores tok-1 as the
 * auth token, and delivers an incoming push for call-1, so each test starts with a live call.
 * Server requests arrive asynchronously, so tests poll for them instead of asserting right after a
 * click.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import apiserver.ApiStandIn;
import java.util.List;
import online.norvador.app.IncomingCallActivity;
import online.norvador.app.MainActivity;
import online.norvador.app.R;
import online.norvador.app.testing.StandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The incoming-call screen opened from the ringing notification: answer and decline. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallScreenTest {
    private Application app;
    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CallsReset.clear();
        PushTokenSyncWorkerTest.synchronousWorkManager(app);
        api = StandIn.reset(new JSONObject("{\"tokens\":[\"tok-1\"],\"calls\":{\"call-1\":\"ringing\"}}"));
        app.getSharedPreferences("secure_storage", Context.MODE_PRIVATE).edit().putString("auth_token", "tok-1").commit();
        Robolectric.buildService(NorvaDorFirebaseMessagingService.class).create().get()
                .onMessageReceived(IncomingCallPushTest.incoming("call-1", System.currentTimeMillis()));
    }

    /**
     * The extras mirror the push payload built by IncomingCallPushTest.incoming.
     */
    private IncomingCallActivity openScreen() {
        Intent screen = new Intent(app, IncomingCallActivity.class).putExtra("call_id", "call-1")
                .putExtra("caller_id", "user-7").putExtra("caller_name", "Anna").putExtra("call_type", "audio");
        return Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
    }

    /**
     * Idles the main looper while waiting so callbacks posted back from the request can run; after
     * ten seconds with no request, get(0) throws.
     */
    private ApiStandIn.Request awaitRequest() throws Exception {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (api.requests().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return api.requests().get(0);
    }

    @Test
    public void answeringAcceptsTheCallAndOpensTheAppOnIt() throws Exception {
        IncomingCallActivity screen = openScreen();
        screen.findViewById(R.id.btn_answer).performClick();

        ApiStandIn.Request accept = awaitRequest();
        assertEquals("/calls/call-1/accept", accept.path);
        // The stored token goes out as a bearer token; status 200 is the server's reply to the
        // accept.
        assertEquals("Bearer tok-1", accept.authorization);
        assertEquals(200, accept.status);
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("CALL_ANSWERED", main.getAction());
        assertEquals("call-1", main.getStringExtra("call_id"));
        assertTrue(main.getBooleanExtra("native_already_accepted", false));
        assertTrue(screen.isFinishing());
        // the ringing stopped and the handoff compensation is armed
        assertEquals(CallRingingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The handoff work is unique by name, so this one lookup finds its single entry.
        List<WorkInfo> handoff = WorkManager.getInstance(app).getWorkInfosForUniqueWork("help-car-native-call-handoff").get();
        assertEquals(WorkInfo.State.ENQUEUED, handoff.get(0).getState());
        // 2 is the handoff status the code stores after a native accept.
        assertEquals(2, CallHelper.loadHandoffState(app).status);
    }

    @Test
    public void anAcceptThatReturnsAfterLogoutIsUndoneWithAnEnd() throws Exception {
        // The hook unregisters the installation the moment the accept reaches the server, so the
        // accept's success comes back after logout.
        api.onRequest(request -> {
            if (request.path.endsWith("/accept")) PushInstallationHelper.unregisterInstallation(app);
        });
        try {
            openScreen().findViewById(R.id.btn_answer).performClick();
            long deadline = System.currentTimeMillis() + 10_000L;
            while (api.requests().size() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(10);
        } finally {
            // Clearing the hook in finally keeps it from firing on later requests.
            api.onRequest(null);
        }
        List<ApiStandIn.Request> requests = api.requests();
        assertEquals("/calls/call-1/accept", requests.get(0).path);
        assertEquals("/calls/call-1/end", requests.get(1).path);
        // The reason "error" sets this undo apart from a user's decline, which sends "rejected".
        assertEquals("error", requests.get(1).json().getString("reason"));
        assertEquals("ended:error", api.state().getJSONObject("calls").getString("call-1"));
    }

    @Test
    public void decliningEndsTheCallAsRejected() throws Exception {
        IncomingCallActivity screen = openScreen();
        screen.findViewById(R.id.btn_decline).performClick();

        ApiStandIn.Request end = awaitRequest();
        assertEquals("/calls/call-1/end", end.path);
        assertEquals("rejected", end.json().getString("reason"));
        // The server state records both the end and its reason for call-1.
        assertEquals("ended:rejected", api.state().getJSONObject("calls").getString("call-1"));
        assertTrue(screen.isFinishing());
        JSONObject entry = new JSONArray(app.getSharedPreferences("norvador_calls", Context.MODE_PRIVATE)
                .getString("call_history", "[]")).getJSONObject(0);
        assertEquals("declined", entry.getString("status"));
        assertNull(NorvaDorFirebaseMessagingService.activeCallId);
    }

    @Test
    public void afterLogoutTheScreenClosesWithoutAnsweringOrDeclining() throws Exception {
        // Logging out before the screen opens makes it finish during setup.
        PushInstallationHelper.unregisterInstallation(app);
        IncomingCallActivity screen = openScreen();
        assertTrue(screen.isFinishing());
        // No answer button means the layout was never inflated.
        assertNull(screen.findViewById(R.id.btn_answer));
        // Gives any stray background request time to reach the server before checking that none
        // arrived.
        Thread.sleep(200);
        assertTrue(api.requests().isEmpty());
    }
}
