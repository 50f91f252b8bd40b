/*
 * Exercises the Wi-Fi RTT plugin through a page bridge in the Robolectric host activity, with
 * shadow WifiManager and WifiRttManager supplying scan and ranging results. One test scans, keeps
 * only the 802.11mc responders, and then measures distance to them. Another denies both
 * permissions and checks that the requests are asked one after the other. The third sends access
 * points with exact distances to trilaterate and checks both a solved fix and the rejection of
 * collinear anchors.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.MacAddress;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.WifiRttManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.RangingResultBuilder;
import org.robolectric.shadows.WifiScanResultBuilder;

@RunWith(RobolectricTestRunner.class)
public class WifiRttPluginTest {

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        PluginHostActivity.plugins = List.of(WifiRttPlugin.class);
        // Both permissions are granted by default; the permission test revokes them before
        // building its activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
    }

    @Test
    public void scanFindsTheRttRespondersThatMeasureDistanceRanges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Scan results are set before the activity exists so the plugin's scan finds them; of the
        // two, only "office" is an RTT responder, hence a total of 2 but 1 RTT entry.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(
                new WifiScanResultBuilder().setSsid("\"office\"").setBssid("02:00:00:00:00:01")
                        .setIs80211McRttResponder(true).build(),
                new WifiScanResultBuilder().setSsid("\"guest\"").setBssid("02:00:00:00:00:02").build()));
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            JSONObject scan = page.call("WifiRtt", "scanAccessPoints", null).getJSONObject("data");
            assertEquals(2, scan.getInt("totalAccessPoints"));
            JSONArray rtt = scan.getJSONArray("rttAccessPoints");
            assertEquals(1, rtt.length());
            assertEquals("02:00:00:00:00:01", rtt.getJSONObject(0).getString("bssid"));
            // The scan-results receiver unregistered itself once the results arrived.
            assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                    .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof receivers.DispatchReceiver));

            // The last argument is the distance in millimetres: 2500 mm is expected back as
            // distanceM 2.5.
            RangingResult range = new RangingResultBuilder(RangingResult.STATUS_SUCCESS,
                    MacAddress.fromString("02:00:00:00:00:01"), 0L, 2500).build();
            // Ranging results go to the activity's own WifiRttManager, set after the scan and
            // before measureDistance asks for them.
            shadowOf((WifiRttManager) controller.get().getSystemService(Context.WIFI_RTT_RANGING_SERVICE))
                    .setRangeResults(List.of(range));
            JSONObject measured = page.call("WifiRtt", "measureDistance", null).getJSONObject("data");
            assertEquals(1, measured.getInt("successfulMeasurements"));
            assertEquals(2.5, measured.getJSONArray("measurements").getJSONObject(0).getDouble("distanceM"), 1e-9);
        }
    }

    @Test
    public void aScanWithoutPermissionsAsksForLocationThenForNearbyDevices() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // post rather than call, because the scan stays pending while permissions are
            // requested.
            String scan = page.post("WifiRtt", "scanAccessPoints", null);
            controller.get().grantRequested();
            // After the first request is granted, the next permission asked for is nearby Wi-Fi
            // devices.
            assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES,
                    shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
            assertTrue(PageBridge.events(scan).isEmpty());
        }
    }

    @Test
    public void trilaterateSolvesThePositionAndRejectsCollinearAnchors() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            double lat = 55.75, lon = 37.62;
            // Anchors around the point: one about 22.2 m north, and two about 11.1 m south and
            // 18.8 m east or west (0.0003° of longitude × cos 55.75°).
            double[][] anchors = {{lat + 0.0002, lon}, {lat - 0.0001, lon + 0.0003}, {lat - 0.0001, lon - 0.0003}};
            JSONObject fix = page.call("WifiRtt", "trilaterate", points(anchors, lat, lon)).getJSONObject("data");
            // The tolerances are about 2.2 m in latitude (0.00002°) and 1.9 m in longitude
            // (0.00003°).
            assertEquals(lat, fix.getDouble("lat"), 0.00002);
            assertEquals(lon, fix.getDouble("lon"), 0.00003);
            assertEquals(3, fix.getInt("accessPointsUsed"));
            assertFalse(fix.getBoolean("authoritative"));

            // All three anchors lie on one meridian, with the target 0.0001° east of it, so the
            // geometry cannot fix a single position.
            double[][] collinear = {{lat + 0.0001, lon}, {lat + 0.0002, lon}, {lat + 0.0003, lon}};
            JSONObject rejected = page.call("WifiRtt", "trilaterate", points(collinear, lat, lon + 0.0001));
            assertFalse(rejected.getBoolean("success"));
            assertTrue(rejected.toString(), rejected.getJSONObject("error").getString("message").contains("degenerate"));
        }
    }

    /** The page's access points, each with its distance to (lat, lon). */
    private static JSONObject points(double[][] anchors, double lat, double lon) throws Exception {
        JSONArray list = new JSONArray();
        for (double[] anchor : anchors) {
            // Flat-earth approximation with a 6371000 m radius: a latitude difference in radians
            // times the radius gives metres north, so 0.0002° gives about 22.24 m.
            double north = Math.toRadians(anchor[0] - lat) * 6371000;
            // A longitude difference shrinks by the cosine of the latitude; at 55.75° that is
            // about 0.563, so 0.0003° becomes about 18.8 m east.
            double east = Math.toRadians(anchor[1] - lon) * 6371000 * Math.cos(Math.toRadians(lat));
            list.put(new JSONObject().put("lat", anchor[0]).put("lon", anchor[1]).put("distance", Math.hypot(north, east)));
        }
        return new JSONObject().put("accessPoints", list);
    }
}
