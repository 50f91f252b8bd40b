/*
 * Robolectric test checking that an activity transition from Play services reaches the page. It
 * hosts only ActivityRecognitionPlugin in PluginHostActivity with the permission granted, then
 * calls startTracking. It looks up the broadcast PendingIntent that this call registered, and
 * fires it with a serialized ActivityTransitionResult the way Play services would. It then checks
 * the activityChange event and getCurrentActivity.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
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

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionPluginTest {

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        // The list is static and is read when the host activity starts, so it is set before any
        // activity is built.
        PluginHostActivity.plugins = List.of(ActivityRecognitionPlugin.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
    }

    @Test
    public void enteringTransitionFromPlayServicesReachesThePageAsActivityChange() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            Application app = RuntimeEnvironment.getApplication();
            PageBridge page = new PageBridge(controller.get().getBridge());
            String changes = page.listen("ActivityRecognition", "activityChange");
            // Robolectric's device has no Google Play services: the request answers success false,
            // but its PendingIntent is made first and Play services would fill it in.
            page.call("ActivityRecognition", "startTracking", null);

            // Play services fills the plugin's PendingIntent with the serialized transition result.
            PendingIntent registered = PendingIntent.getBroadcast(app, 0,
                    new Intent(app, ActivityRecognitionReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            // FLAG_NO_CREATE returns null unless a PendingIntent matching request code 0 and the
            // receiver component already exists, so a non-null value proves startTracking made
            // one.
            assertNotNull("startTracking registers no PendingIntent", registered);
            // send merges this intent's extras into the registered one; that works only because
            // the PendingIntent is mutable.
            Intent fillIn = new Intent();
            // Two events in order, with elapsed-time stamps 1 and 2, under the extra key the Play
            // services library reads back.
            SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(List.of(
                            new ActivityTransitionEvent(7, 1, 1L), new ActivityTransitionEvent(0, 0, 2L))),
                    fillIn, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
            // The events are read right after send, so delivery through the receiver to the page
            // has to finish within this call.
            registered.send(app, 0, fillIn);

            // The exit from WALKING is only logged; entering IN_VEHICLE reaches the page.
            List<JSONObject> events = PageBridge.events(changes);
            // Exactly one event: two transitions went in and one came out.
            assertEquals(events.toString(), 1, events.size());
            assertEquals("IN_VEHICLE", events.get(0).getString("activity"));
            assertTrue(events.get(0).getBoolean("isInVehicle"));

            JSONObject current = page.call("ActivityRecognition", "getCurrentActivity", null).getJSONObject("data");
            assertEquals("IN_VEHICLE", current.getString("activity"));
            // The transition event carries no confidence of its own; the test expects 100 to be
            // reported for it.
            assertEquals(100, current.getInt("confidence"));
        }
    }
}
