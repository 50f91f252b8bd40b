/*
 * Feeds Firebase data messages straight into a freshly created messaging service and follows what
 * the app does next: the ringing service it starts, the foreground notification with answer and
 * decline actions, the missed-call notice after a timeout, and the call history kept in shared
 * preferences. setUp clears shared call state through CallsReset, since the checks on activeCallId
 * and on the first history entry depend on a clean start. The ringing service is only created when
 * a test hands it the start intent the push recorded, which lets a test alter that intent first or
 * skip ringing altogether.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.google.firebase.messaging.RemoteMessage;
import java.util.concurrent.TimeUnit;
import java.util.List;
import apiserver.ApiStandIn;
import online.norvador.app.IncomingCallActivity;
import online.norvador.app.testing.StandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

/** An incoming-call push as Firebase delivers it, and what the app does with it. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallPushTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CallsReset.clear();
    }

    /**
     * Takes alternating keys and values; an odd count makes the last key read one index past the
     * end and throw.
     */
    static RemoteMessage push(String... keyValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("push@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) builder.addData(keyValues[i], keyValues[i + 1]);
        return builder.build();
    }

    /**
     * The timestamp is the send time in milliseconds; the staleness test passes one that is 40
     * seconds old.
     */
    static RemoteMessage incoming(String callId, long sentAt) {
        return push("type", "incoming_call", "call_id", callId, "caller_id", "user-7",
                "caller_name", "Anna", "call_type", "audio", "timestamp", String.valueOf(sentAt));
    }

    /**
     * A new service per delivery, so consecutive pushes in one test share only the state the app
     * keeps outside the service instance.
     */
    private NorvaDorFirebaseMessagingService deliver(RemoteMessage message) {
        NorvaDorFirebaseMessagingService service =
                Robolectric.buildService(NorvaDorFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message);
        return service;
    }

    private CallRingingService ring(Intent start) {
        // Runs onStartCommand with flags 0 and start id 1, as the system would for a first start.
        return Robolectric.buildService(CallRingingService.class, start).create().startCommand(0, 1).get();
    }

    /**
     * Reads index 0, so the newest entry comes first in the stored array; with no history the "[]"
     * default makes getJSONObject(0) throw.
     */
    private JSONObject lastHistoryEntry() throws Exception {
        return new JSONArray(app.getSharedPreferences("norvador_calls", Context.MODE_PRIVATE)
                .getString("call_history", "[]")).getJSONObject(0);
    }

    @Test
    public void anIncomingCallPushRingsInTheForegroundWithItsCallScreen() {
        deliver(incoming("call-1", System.currentTimeMillis()));

        // The push does not ring by itself; it starts CallRingingService with the START_RINGING
        // action, which ring() then runs.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CallRingingService.class.getName(), start.getComponent().getClassName());
        assertEquals("START_RINGING", start.getAction());
        CallRingingService ringing = ring(start);

        ShadowService shadow = shadowOf(ringing);
        assertEquals(2001, shadow.getLastForegroundNotificationId());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals("call_ringing_service", notification.getChannelId());
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("call-1", screen.getStringExtra("call_id"));
        // Answer comes first and decline second; decline goes to CallActionReceiver rather than
        // opening a screen.
        assertEquals(2, notification.actions.length);
        assertEquals("answer", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getStringExtra("action"));
        Intent decline = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals("DECLINE_CALL", decline.getAction());
        assertEquals(CallActionReceiver.class.getName(), decline.getComponent().getClassName());
        assertTrue(ringing.isRinging);
        assertNotNull(ringing.vibrator);
        assertEquals("call-1", NorvaDorFirebaseMessagingService.activeCallId);
    }

    @Test
    public void anUnansweredCallTimesOutIntoAMissedCallNotification() throws Exception {
        deliver(incoming("call-2", System.currentTimeMillis()));
        ring(shadowOf(app).getNextStartedService());

        // Moving the main looper clock 61 seconds forward fires the ringing timeout without
        // waiting in real time.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification missed = shadowOf(manager).getNotification(1002);
        assertNotNull(missed);
        assertEquals("missed_calls", missed.getChannelId());
        assertEquals("missed", lastHistoryEntry().getString("status"));
        assertEquals(CallRingingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(NorvaDorFirebaseMessagingService.activeCallId);
    }

    @Test
    public void aCallEndedPushKeepsTheCallInHistoryAndClosesTheCallScreen() throws Exception {
        deliver(incoming("call-3", System.currentTimeMillis()));
        // No ring() call here, so the end arrives while the ringing service was never created.
        deliver(push("type", "call_ended", "call_id", "call-3"));

        JSONObject entry = lastHistoryEntry();
        assertEquals("call-3", entry.getString("id"));
        assertEquals("user-7", entry.getString("caller_id"));
        assertEquals("missed", entry.getString("status"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent finished = broadcasts.get(broadcasts.size() - 1);
        assertEquals("online.norvador.app.CALL_FINISHED", finished.getAction());
        assertEquals("call-3", finished.getStringExtra("finished_call_id"));
        // a second end of the same call is stale
        int count = broadcasts.size();
        deliver(push("type", "call_ended", "call_id", "call-3"));
        // An unchanged broadcast count proves the repeated end sent no second CALL_FINISHED.
        assertEquals(count, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void declineOnTheRingingNotificationEndsTheCallAsRejected() throws Exception {
        // The server accepts tok-1 and knows call-7 as ringing; the stored auth token matches it,
        // so the end request authenticates.
        ApiStandIn api = StandIn.reset(new JSONObject("{\"tokens\":[\"tok-1\"],\"calls\":{\"call-7\":\"ringing\"}}"));
        app.getSharedPreferences("secure_storage", Context.MODE_PRIVATE).edit().putString("auth_token", "tok-1").commit();
        deliver(incoming("call-7", System.currentTimeMillis()));
        CallRingingService ringing = ring(shadowOf(app).getNextStartedService());

        // actions[1] is the decline action, sent as a tap on the notification button would send
        // it.
        shadowOf(ringing).getLastForegroundNotification().actions[1].actionIntent.send();

        // The end request arrives asynchronously, so the test polls for up to 10 seconds, idling
        // the main looper so posted callbacks can run.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (api.requests().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("/calls/call-7/end", api.requests().get(0).path);
        assertEquals("rejected", api.requests().get(0).json().getString("reason"));
        assertEquals("declined", lastHistoryEntry().getString("status"));
        assertEquals(CallRingingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pushesOfAnInactiveSessionOrStaleCallsPresentNothing() {
        // A push sent 40 seconds ago is too old to ring.
        deliver(incoming("call-4", System.currentTimeMillis() - 40_000L));
        assertNull(shadowOf(app).getNextStartedService());

        // Once the installation is unregistered, even a fresh push is ignored.
        PushInstallationHelper.unregisterInstallation(app);
        deliver(incoming("call-5", System.currentTimeMillis()));
        assertNull(shadowOf(app).getNextStartedService());
        // The claim still succeeds afterwards, showing the ignored push never claimed call-5.
        assertTrue(CallAlertState.instance.claimIncoming(System.currentTimeMillis(), "call-5").claimed);
    }

    @Test
    public void aRingingStartWithAnOutdatedClaimTokenDoesNotRing() {
        deliver(incoming("call-6", System.currentTimeMillis()));
        Intent start = shadowOf(app).getNextStartedService();
        // Raising presentation_epoch by one makes the start carry a claim token that no longer
        // matches the one the push issued.
        Intent outdated = new Intent(start).putExtra("presentation_epoch",
                start.getLongExtra("presentation_epoch", 0L) + 1L);

        CallRingingService ringing = ring(outdated);

        // A notification id of 0 means startForeground was never called.
        assertEquals(0, shadowOf(ringing).getLastForegroundNotificationId());
        assertFalse(ringing.isRinging);
        // the genuine start still rings
        assertEquals(2001, shadowOf(ring(start)).getLastForegroundNotificationId());
    }
}
