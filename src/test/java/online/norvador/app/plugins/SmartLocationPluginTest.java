/*
 * Tests the smart-location plugin over Robolectric's shadow LocationManager. setUp grants fine and
 * coarse location, records an accepted background-location disclosure, enables the GPS and network
 * providers, then hosts the plugin on a page. Fixes are fed with simulateLocation. settle()
 * alternates short real sleeps with looper idles so work the plugin hands from its own thread to
 * the main looper runs, then moves the looper clock forward for timeouts. answers() collects every
 * answer to a callback id once, without waiting, so tests can count duplicate or missing
 * deliveries.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import online.norvador.app.testing.PageBridge;
import online.norvador.app.testing.PluginHostActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class SmartLocationPluginTest {
    private ActivityController<PluginHostActivity> controller;
    private PageBridge page;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        PluginHostActivity.plugins = List.of(SmartLocationPlugin.class);
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted up front, so no permission prompt is reached.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The background-location disclosure was accepted earlier (BackgroundLocationConsent's record).
        app.getSharedPreferences("help_car_privacy_decisions", Context.MODE_PRIVATE).edit()
                .putInt("background_location_disclosure_version", 1)
                .putString("background_location_disclosure_decision", "accepted").commit();
        // The shadow is kept to feed fixes, switch providers and inspect registered listeners.
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The activity is built only after permissions, the disclosure record and the providers
        // are in place.
        controller = Robolectric.buildActivity(PluginHostActivity.class).setup();
        page = new PageBridge(controller.get().getBridge());
    }

    @After
    public void tearDown() {
        controller.close();
    }

    /**
     * A fix with the given position and accuracy, fixed altitude 150 and both clocks set to now.
     */
    private static Location fix(String provider, double lat, double lon, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setAltitude(150);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Lets the plugin thread hand its work to the main looper, then runs the looper for millis. */
    private static void settle(long millis) throws InterruptedException {
        // Twenty rounds of 10 ms sleep and idle, about 200 ms of real time, let the plugin thread
        // post its work.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // idleFor advances the looper clock and runs delayed tasks such as timeouts; settle(0)
        // runs only the sleep rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads every answer once, unlike PageCalls.answers, which waits for a count.
     */
    private static List<JSONObject> answers(String callbackId) {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> found = new ArrayList<>();
        for (String script : PageBridge.scripts()) {
            JSONObject answer = PageBridge.fromNative(script);
            if (answer != null && callbackId.equals(answer.optString("callbackId"))) found.add(answer);
        }
        return found;
    }

    @Test
    public void oneShotPositionReachesThePageAsLocationEvent() throws Exception {
        // The fix is simulated before the call, and the answer carries it.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 55.751, 37.618, 6f));

        JSONObject answer = page.call("SmartLocation", "getCurrentPosition", null);

        assertTrue(answer.toString(), answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(55.751, data.getDouble("latitude"), 1e-9);
        // Longitude is read under "lon", latitude under "latitude".
        assertEquals(37.618, data.getDouble("lon"), 1e-9);
        assertEquals("gps", data.getString("source"));
        assertFalse(data.getBoolean("isSpoofed"));
        assertEquals("android_native", data.getString("clientPlatform"));
    }

    @Test
    public void mockProviderFixIsScoredAsSpoofed() throws Exception {
        Location mock = fix(LocationManager.GPS_PROVIDER, 55.751, 37.618, 6f);
        // Marking the fix as mock makes it spoofed, with 5 warning points and a reason naming Mock
        // Location.
        mock.setMock(true);
        locations.simulateLocation(mock);

        JSONObject data = page.call("SmartLocation", "getCurrentPosition", null).getJSONObject("data");

        assertTrue(data.toString(), data.getBoolean("isSpoofed"));
        assertEquals(5, data.getInt("warningPoints"));
        assertTrue(data.getString("spoofReason"), data.getString("spoofReason").contains("Mock Location"));
    }

    @Test
    public void requestThatTimesOutCompletesOnce() throws Exception {
        // post returns the callback id without waiting; no fix is simulated, so the request can
        // only time out.
        String callbackId = page.post("SmartLocation", "getCurrentPosition", null);
        // 16 seconds of looper time pass, and exactly one TIMEOUT error must have been sent.
        settle(16000);

        List<JSONObject> first = answers(callbackId);
        assertEquals(first.toString(), 1, first.size());
        assertFalse(first.get(0).getBoolean("success"));
        assertEquals("TIMEOUT", first.get(0).getJSONObject("error").getString("code"));

        // A fix that arrives late, and the platform giving up on its own request, change nothing.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 55.751, 37.618, 6f));
        // Another 40 seconds runs any later timers; the answer count stays at one.
        settle(40000);
        assertEquals(1, answers(callbackId).size());
    }

    @Test
    public void trackingResultsReachTheSavedCallbackUntilStopped() throws Exception {
        // startTracking keeps its callback, so every tracked fix is answered on this same id.
        String callbackId = page.post("SmartLocation", "startTracking", null);
        settle(0);

        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 55.751, 37.618, 6f));
        settle(1000);
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 55.752, 37.619, 6f));
        settle(1000);

        // Both fixes arrived in order; the second answer holds latitude 55.752.
        List<JSONObject> results = answers(callbackId);
        assertEquals(results.toString(), 2, results.size());
        assertEquals(55.752, results.get(1).getJSONObject("data").getDouble("latitude"), 1e-9);

        JSONObject stopped = page.call("SmartLocation", "stopTracking", null);
        assertTrue(stopped.getJSONObject("data").getBoolean("stopped"));
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 55.753, 37.620, 6f));
        settle(3000);
        assertEquals(2, answers(callbackId).size());
        // Stopping removes every location listener, so the fix sent after it is not answered.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void declinedDisclosureKeepsTrackingToTheForeground() throws Exception {
        // Only the decision is changed to "declined"; the stored version stays 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("help_car_privacy_decisions", Context.MODE_PRIVATE)
                .edit().putString("background_location_disclosure_decision", "declined").commit();
        page.post("SmartLocation", "startTracking", null);
        settle(0);
        // In the foreground tracking registers a GPS listener.
        assertFalse(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        controller.pause();
        settle(0);
        // Pausing the activity drops all listeners when the disclosure was declined.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        controller.resume();
        settle(0);
        // Resuming registers the GPS listener again.
        assertFalse(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void lossOfGpsSwitchesToFallbackSourcesAndEmitsAvailabilityChanged() throws Exception {
        // The availability listener is added before tracking starts so the change is caught.
        String availability = page.listen("SmartLocation", "availabilityChanged");
        String callbackId = page.post("SmartLocation", "startTracking", null);
        settle(0);

        // Switching GPS off must trigger one availabilityChanged event and a network listener.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        settle(0);

        List<JSONObject> events = PageBridge.events(availability);
        assertEquals(events.toString(), 1, events.size());
        assertFalse(events.get(0).getBoolean("available"));
        assertFalse(events.get(0).getBoolean("providerAvailable"));
        assertFalse(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

        // A network fix with 40 m accuracy is answered on the tracking callback with source
        // "network".
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 55.760, 37.600, 40f));
        settle(1000);
        List<JSONObject> results = answers(callbackId);
        assertEquals(results.toString(), 1, results.size());
        assertEquals("network", results.get(0).getJSONObject("data").getString("source"));
    }
}
