/*
 * Drives CallKitPlugin through the page bridge and also checks the services and push handling
 * around it. Call state is process-wide: CallAlertState.instance and the static fields of
 * NorvaDorFirebaseMessagingService outlive a test in the same JVM, so setUp clears them before
 * each test. The tests cover several paths. The page owns an incoming call while visible and hands
 * it to CallRingingService when the activity pauses. A pending action stored in preferences is
 * handed over once while it is fresh. An active call is protected by ActiveCallService, and start
 * fails if the service never confirms within six seconds. Push messages reach the page as
 * callAction events.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import java.util.List;
import java.util.concurrent.TimeUnit;
import online.norvador.app.testing.PageBridge;
import online.norvador.app.testing.PluginHostActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The CallKit plugin as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class CallKitPluginTest {
    /**
     * The application is kept in a field so the polling helper can read the services it started.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing comes before any activity is built, so no claim or active call from an earlier
        // test can make a new call look duplicate or busy.
        CallsReset.clear();
        PageBridge.installWebViewPackage();
        PluginHostActivity.plugins = List.of(CallKitPlugin.class);
    }

    /**
     * Polls every 10 ms for up to five seconds and idles the main looper each round, so a service
     * start posted after the call returns can happen. It returns null on timeout and leaves the
     * failure to the caller.
     */
    private Intent awaitStartedService() throws Exception {
        long deadline = System.currentTimeMillis() + 5_000L;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return started;
    }

    /**
     * Returns an options object that callers extend with put for the other fields.
     */
    private static JSONObject callId(String id) throws Exception {
        return new JSONObject().put("callId", id);
    }

    @Test
    public void anIncomingCallReportedToTheVisiblePageIsTheWebsUntilTheAppLeavesTheScreen() throws Exception {
        try (ActivityController<PluginHostActivity> controller = Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // listen returns an id under which events of that name are collected for
            // PageBridge.events.
            String owners = page.listen("CallKit", "presentationOwnerChanged");
            JSONObject report = PageCalls.data(page.call("CallKit", "reportIncomingCall",
                    callId("call-1").put("callerId", "user-7").put("callerName", "Anna").put("callType", "audio")));
            // While the activity is visible, the page owns the call: the report is accepted with
            // owner web and phase INCOMING_UI.
            assertTrue(report.getBoolean("accepted"));
            assertEquals("web", report.getString("owner"));
            assertEquals("INCOMING_UI", report.getString("presentationPhase"));
            // Reporting the same callId again is flagged as duplicate and does not start a second
            // presentation.
            assertTrue(PageCalls.data(page.call("CallKit", "reportIncomingCall", callId("call-1"))).getBoolean("duplicate"));

            // Pausing the activity moves ownership to the native side, which starts
            // CallRingingService with the call id and emits an owner change.
            controller.pause();

            Intent ringing = shadowOf(app).getNextStartedService();
            assertEquals(CallRingingService.class.getName(), ringing.getComponent().getClassName());
            assertEquals("call-1", ringing.getStringExtra("call_id"));
            List<JSONObject> changes = PageBridge.events(owners);
            // Only the latest owner change is checked, and it must be native.
            assertEquals("native", changes.get(changes.size() - 1).getString("owner"));
        }
    }

    @Test
    public void aPendingCallActionIsHandedOverOnceWhileFresh() throws Exception {
        try (ActivityController<PluginHostActivity> controller = Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // The action is written as if stored 45 seconds earlier. It is still handed over, and
            // so is the flag saying the native side already accepted.
            app.getSharedPreferences("NorvaDorCalls", Context.MODE_PRIVATE).edit()
                    .putString("pending_action", "CALL_ANSWERED").putString("pending_call_id", "call-2")
                    .putBoolean("pending_native_already_accepted", true)
                    .putLong("pending_timestamp", System.currentTimeMillis() - 45_000L).commit();

            JSONObject pending = PageCalls.data(page.call("CallKit", "getPendingCallAction", null));
            assertTrue(pending.getBoolean("hasPending"));
            assertEquals("CALL_ANSWERED", pending.getString("action"));
            assertEquals("call-2", pending.getString("callId"));
            assertTrue(pending.getBoolean("nativeAlreadyAccepted"));
            // The first read consumes the action, so a second read finds nothing.
            assertFalse(PageCalls.data(page.call("CallKit", "getPendingCallAction", null)).getBoolean("hasPending"));

            // An action stored 61 seconds earlier is too old to hand over, so the freshness cutoff
            // lies between 45 and 61 seconds.
            app.getSharedPreferences("NorvaDorCalls", Context.MODE_PRIVATE).edit()
                    .putString("pending_action", "DECLINE_CALL")
                    .putLong("pending_timestamp", System.currentTimeMillis() - 61_000L).commit();
            assertFalse(PageCalls.data(page.call("CallKit", "getPendingCallAction", null)).getBoolean("hasPending"));
        }
    }

    @Test
    public void anActiveCallIsProtectedInTheForegroundUntilStopped() throws Exception {
        // The audio call start runs with the microphone permission already granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try (ActivityController<PluginHostActivity> controller = Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // post is used because startActiveCall answers only after the service has confirmed or
            // the wait has timed out.
            String start = page.post("CallKit", "startActiveCall", callId("call-3").put("callType", "audio"));
            Intent protect = awaitStartedService();
            // If no service start was seen, the test fails and shows whatever answer arrived.
            if (protect == null) throw new AssertionError(String.valueOf(PageCalls.answers(start, 1)));
            assertEquals(ActiveCallService.class.getName(), protect.getComponent().getClassName());
            // Creating and starting the service is what confirms the protection, and only
            // afterwards is the answer read.
            ActiveCallService service = Robolectric.buildService(ActiveCallService.class, protect).create()
                    .startCommand(0, 1).get();
            assertEquals(2002, shadowOf(service).getLastForegroundNotificationId());

            JSONObject started = PageCalls.data(PageCalls.answers(start, 1).get(0));
            assertTrue(started.toString(), started.getBoolean("success"));
            assertEquals("call-3", started.getString("callId"));
            // A successful start leaves call-3 as the active call in the shared state.
            assertTrue(CallAlertState.instance.isActiveCall("call-3"));

            assertTrue(PageCalls.data(page.call("CallKit", "stopActiveCall", callId("call-3"))).getBoolean("stopped"));
            assertEquals(ActiveCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            // A request no longer current still goes foreground, as startForegroundService asks, then stops.
            Intent outdated = new Intent(protect).putExtra("presentation_generation", CallAlertState.instance.stateVersion + 1);
            ActiveCallService stale = Robolectric.buildService(ActiveCallService.class, outdated).create()
                    .startCommand(0, 2).get();
            assertTrue(shadowOf(stale).isForegroundStopped());
            assertTrue(shadowOf(stale).isStoppedBySelf());
            // a stop for a call that is not the active one changes nothing
            assertFalse(PageCalls.data(page.call("CallKit", "stopActiveCall", callId("call-9"))).getBoolean("stopped"));
        }
    }

    @Test
    public void anActiveCallStartTheServiceNeverConfirmsFailsAfterSixSeconds() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try (ActivityController<PluginHostActivity> controller = Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            String start = page.post("CallKit", "startActiveCall", callId("call-4").put("callType", "audio"));
            // The test waits for the start request first, so the clock advance comes after the
            // plugin has reached that step.
            awaitStartedService();
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

            JSONObject failed = PageCalls.data(PageCalls.answers(start, 1).get(0));
            assertFalse(failed.getBoolean("success"));
            assertEquals("Active call protection timed out", failed.getString("message"));
            // the failed start gave its claim back
            assertFalse(CallAlertState.instance.isActiveCall("call-4"));
        }
    }

    @Test
    public void anIncomingCallPushWhileTheAppIsInFrontReachesThePageAtOnce() throws Exception {
        try (ActivityController<PluginHostActivity> controller = Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            String actions = page.listen("CallKit", "callAction");
            // The static flag makes the push service treat the app as in front. The finally block
            // resets it because the value would otherwise leak into later tests.
            NorvaDorFirebaseMessagingService.foreground = true;
            Robolectric.buildService(NorvaDorFirebaseMessagingService.class).create().get()
                    .onMessageReceived(IncomingCallPushTest.incoming("call-6", System.currentTimeMillis()));

            // With the app in front, the incoming push becomes an INCOMING_CALL event at once,
            // carrying the caller name from the helper's message.
            JSONObject incoming = PageBridge.events(actions).get(0);
            assertEquals("INCOMING_CALL", incoming.getString("action"));
            assertEquals("call-6", incoming.getString("callId"));
            assertEquals("Anna", incoming.getString("callerName"));
        } finally {
            NorvaDorFirebaseMessagingService.foreground = false;
        }
    }

    @Test
    public void aCallEndedPushReachesThePageAsACallAction() throws Exception {
        try (ActivityController<PluginHostActivity> controller = Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            String actions = page.listen("CallKit", "callAction");
            NorvaDorFirebaseMessagingService push = Robolectric.buildService(NorvaDorFirebaseMessagingService.class).create().get();
            push.onMessageReceived(IncomingCallPushTest.incoming("call-5", System.currentTimeMillis()));
            // The cancel push for the same call id produces the first callAction event, CALL_ENDED
            // with reason cancelled. The earlier incoming push emitted no callAction here because
            // the app is not flagged as in front.
            push.onMessageReceived(IncomingCallPushTest.push("type", "call_cancelled", "call_id", "call-5"));

            JSONObject ended = PageBridge.events(actions).get(0);
            assertEquals("CALL_ENDED", ended.getString("action"));
            assertEquals("call-5", ended.getString("callId"));
            assertEquals("cancelled", ended.getString("reason"));
        }
    }
}
