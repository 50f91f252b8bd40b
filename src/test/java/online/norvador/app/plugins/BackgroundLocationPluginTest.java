/*
 * Runs BackgroundLocationPlugin inside a Robolectric host activity and calls it the way the page
 * does, through PageBridge. A start call makes the plugin show a disclosure dialog from its own
 * thread by way of the main looper, so the helper polls for the dialog. If the user accepts, the
 * decision is stored, foreground and then background location permissions are granted in turn, and
 * only then does start resolve. The test then builds the started service and checks it went
 * foreground. If the user declines, the decision is stored and answers later starts, except a
 * start marked userInitiated, which shows the dialog again.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import java.util.List;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationPluginTest {

    @Before
    public void setUp() {
        // This runs in setUp so it comes before the host activity that each test builds.
        PageBridge.installWebViewPackage();
        // The host activity reads this static list, so each test registers only the plugin under
        // test.
        PluginHostActivity.plugins = List.of(BackgroundLocationPlugin.class);
    }

    /** Waits for a new disclosure, which the plugin thread shows through the main looper. */
    private static AlertDialog disclosure(AlertDialog previous) throws Exception {
        // The loop runs at most 2000 rounds of 5 ms, about ten seconds, and ends once the latest
        // dialog differs from previous. Passing null waits for any dialog; passing an earlier
        // dialog waits for a newer one.
        for (int i = 0; i < 2000 && ShadowAlertDialog.getLatestAlertDialog() == previous; i++) {
            // Idling runs the show call that the plugin thread posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // If the loop timed out, the latest dialog is still the previous one and this assertion
        // fails.
        assertTrue("no disclosure dialog", dialog != previous && dialog.isShowing());
        return dialog;
    }

    /**
     * Exactly one event must be recorded for the callback id, so a call that resolved twice fails
     * here.
     */
    private static JSONObject answer(String callbackId) throws Exception {
        List<JSONObject> answers = PageBridge.events(callbackId);
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void acceptedDisclosureLeadsThroughPermissionsToTheForegroundService() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PluginHostActivity activity = controller.get();
            PageBridge page = new PageBridge(activity.getBridge());
            // post returns the callback id without waiting for an answer, because start resolves
            // only after the dialog and both permission grants.
            String start = page.post("BackgroundLocation", "start", null);

            AlertDialog dialog = disclosure(null);
            assertEquals("Фоновая геолокация Road Assist", shadowOf(dialog).getTitle().toString());
            // The dialog cannot be dismissed, so start stays pending until one of its buttons is
            // clicked.
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling lets the work posted by the click run before the stored decision is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("accepted", activity.getSharedPreferences("help_car_privacy_decisions", 0)
                    .getString("background_location_disclosure_decision", null));

            // After the foreground grant, the plugin asks for background location on its own,
            // which the next assertion checks.
            activity.grantRequested(); // foreground location
            assertEquals("android.permission.ACCESS_BACKGROUND_LOCATION",
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // Only this second grant completes the chain, and the pending start answers now.
            activity.grantRequested(); // "allow all the time"
            JSONObject result = answer(start);
            assertTrue(result.toString(), result.getBoolean("backgroundEnabled"));

            // The platform runs the service the plugin started in the foreground.
            Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
            // Robolectric records the start but does not run the service, so the test builds it
            // from the recorded intent.
            assertEquals(BackgroundLocationService.class.getName(), started.getComponent().getClassName());
            ServiceController<BackgroundLocationService> service =
                    Robolectric.buildService(BackgroundLocationService.class, started).create().startCommand(0, 1);
            // startCommand with start id 1 must put the service in the foreground with
            // notification id 1001 on the channel below.
            assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals("background_location_silent_v2", notification.getChannelId());

            assertTrue(page.call("BackgroundLocation", "isRunning", null).getJSONObject("data").getBoolean("running"));
            // A second start while running resolves at once without a new disclosure.
            assertTrue(page.call("BackgroundLocation", "start", null).getJSONObject("data").getBoolean("success"));

            // stop must request that the service stop, and that request shows up as the next
            // stopped service.
            assertTrue(page.call("BackgroundLocation", "stop", null).getJSONObject("data").getBoolean("success"));
            Intent stopped = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStoppedService();
            assertEquals(BackgroundLocationService.class.getName(), stopped.getComponent().getClassName());
            // isRunning is checked as false only after the service is destroyed.
            service.destroy();
            assertFalse(page.call("BackgroundLocation", "isRunning", null).getJSONObject("data").getBoolean("running"));
        }
    }

    /**
     * A declined disclosure ends start with success false and never reaches the permission
     * requests.
     */
    @Test
    public void declinedDisclosureResolvesWithoutAskingForPermissions() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PluginHostActivity activity = controller.get();
            PageBridge page = new PageBridge(activity.getBridge());
            String start = page.post("BackgroundLocation", "start", null);
            AlertDialog first = disclosure(null);
            first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

            JSONObject declined = answer(start);
            assertFalse(declined.getBoolean("success"));
            assertTrue(declined.getBoolean("backgroundConsentDenied"));
            // No permission request was made after the decline.
            assertEquals(null, shadowOf(activity).getLastRequestedPermission());

            // The stored decline answers the next start without a dialog, unless the user asks.
            JSONObject again = page.call("BackgroundLocation", "start", null).getJSONObject("data");
            assertTrue(again.getBoolean("backgroundConsentDenied"));
            // The latest dialog is still the first one, so the stored decline answered without a
            // new dialog.
            assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
            String asked = page.post("BackgroundLocation", "start", new JSONObject().put("userInitiated", true));
            // disclosure(first) waits for a dialog newer than the first, which proves
            // userInitiated shows the dialog again.
            disclosure(first).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertTrue(answer(asked).getBoolean("backgroundConsentDenied"));
        }
    }
}
