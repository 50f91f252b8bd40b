/*
 * Exposes Wi-Fi round-trip-time features to the web layer: a support check, an access-point scan,
 * distance ranging and a position solver. scanAccessPoints gates on location and then, on Android
 * 13 and later, nearby-devices permission, and starts a scan whose results come through a
 * registered broadcast receiver or, if the scan cannot start, are read from the cache at once.
 * processScanResults refills rttCapableAccessPoints, which measureDistance reads, so ranging works
 * only after a scan in the same plugin instance. trilaterate is independent of both: it takes
 * coordinates and distances from the caller and hands them to CallHelper.solveLocationFix.
 */
package online.norvador.app.plugins;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;
import receivers.DispatchReceiver;

/**
 * The location alias bundles fine and coarse location with the two Wi-Fi state permissions, so one
 * request covers all four; nearby is a separate alias because it is requested only on Android 13
 * and later.
 */
@CapacitorPlugin(
    name = "WifiRtt",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            }
        ),
        @Permission(
            alias = "nearby",
            strings = { Manifest.permission.NEARBY_WIFI_DEVICES }
        ),
    }
)
public class WifiRttPlugin extends Plugin {

    private static final String TAG = "WifiRttPlugin";

    private WifiManager wifiManager;
    private WifiRttManager wifiRttManager;
    // Written only by processScanResults, which clears and refills it; measureDistance rejects
    // while it is empty and performRttRanging ranges a prefix of it.
    private List<ScanResult> rttCapableAccessPoints = new ArrayList<>();

    // Static bridge to the private processScanResults for callers outside the class.
    public static void forwardScanResults(WifiRttPlugin plugin, PluginCall call) {
        plugin.processScanResults(call);
    }

    @Override
    public void load() {
        super.load();
        // The RTT manager is looked up only on Android 9 (P) and later, so on older devices
        // wifiRttManager stays null and each RTT path must check for that.
        wifiManager = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            wifiRttManager = (WifiRttManager) getContext().getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
        }
        Log.d(TAG, "WifiRttPlugin loaded");
    }

    @PluginMethod
    public void checkSupport(PluginCall call) {
        JSObject result = new JSObject();

        boolean osSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        // Both later flags require osSupported, so on Android 8 all three are false; on Android 9
        // with the feature but RTT currently unavailable, the result is true, true, false.
        boolean deviceSupported = osSupported
                && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT);
        boolean serviceAvailable = osSupported
                && wifiRttManager != null
                && wifiRttManager.isAvailable();

        result.put("androidVersion", Build.VERSION.SDK_INT);
        result.put("minRequiredVersion", Build.VERSION_CODES.P);
        result.put("osSupported", osSupported);
        result.put("deviceSupported", deviceSupported);
        result.put("rttAvailable", serviceAvailable);
        boolean supported = osSupported && deviceSupported && serviceAvailable;
        result.put("supported", supported);

        if (!supported) {
            // Reasons are appended in order and trim drops the trailing space; on an old OS all
            // three reasons appear, because the later flags are also false there.
            StringBuilder reason = new StringBuilder();
            if (!osSupported) reason.append("Android 9+ required. ");
            if (!deviceSupported) reason.append("Device doesn't support WiFi RTT. ");
            if (!serviceAvailable) reason.append("WiFi RTT service not available. ");
            result.put("reason", reason.toString().trim());
        }

        Log.d(TAG, "checkSupport: " + result.toString());
        call.resolve(result);
    }

    @PluginMethod
    public void scanAccessPoints(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            call.reject("WiFi RTT requires Android 9+", null, null, null);
            return;
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returning leaves the call pending; the named permission callback later resolves or
            // rejects it.
            requestPermissionForAlias("location", call, "handleLocationPermission");
            return;
        }

        // NEARBY_WIFI_DEVICES exists only from Android 13 (TIRAMISU), so older versions go
        // straight to scanning once location is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionForAlias("nearby", call, "handleNearbyPermission");
                return;
            }
        }

        performWifiScan(call);
    }

    // Granted location goes back through scanAccessPoints, which asks for nearby devices next.
    @PermissionCallback
    private void handleLocationPermission(PluginCall call) {
        // The callback is its own entry point, so the version is checked again; below P the
        // rejection names the OS rather than the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && getPermissionState("location") == PermissionState.GRANTED) {
            scanAccessPoints(call);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            call.reject("WiFi RTT requires Android 9+", null, null, null);
        } else {
            call.reject("Location permission required for WiFi RTT", null, null, null);
        }
    }

    @PermissionCallback
    private void handleNearbyPermission(PluginCall call) {
        // A grant goes straight to performWifiScan, since location was already confirmed before
        // the nearby request was made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && getPermissionState("nearby") == PermissionState.GRANTED) {
            performWifiScan(call);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            call.reject("WiFi RTT requires Android 9+", null, null, null);
        } else {
            call.reject("Nearby WiFi Devices permission required", null, null, null);
        }
    }

    private void performWifiScan(PluginCall call) {
        BroadcastReceiver scanReceiver = new DispatchReceiver(this, call, 2);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered before startScan so a results broadcast that arrives quickly is not missed.
        getContext().registerReceiver(scanReceiver, intentFilter);

        boolean scanStarted = wifiManager.startScan();

        // Without a running scan no broadcast arrives, so use the cached results.
        if (!scanStarted) {
            // Unregistering first keeps the receiver from also handling a later broadcast for a
            // call that is resolved right here.
            getContext().unregisterReceiver(scanReceiver);
            processScanResults(call);
        }
    }

    private void processScanResults(PluginCall call) {
        // Checked again because this method is reached through forwardScanResults as well as
        // performWifiScan, and getScanResults needs the permission.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            call.reject("Location permission required", null, null, null);
            return;
        }

        List<ScanResult> scanResults = wifiManager.getScanResults();
        // Cleared before filling, so the list holds only the latest scan; a scan with no
        // responders leaves it empty and later measureDistance calls reject.
        rttCapableAccessPoints.clear();

        JSArray allAccessPoints = new JSArray();
        JSArray rttAccessPoints = new JSArray();

        for (ScanResult result : scanResults) {
            JSObject ap = new JSObject();
            ap.put("ssid", result.SSID);
            ap.put("bssid", result.BSSID);
            ap.put("rssi", result.level);
            ap.put("frequency", result.frequency);
            ap.put("channelWidth", result.channelWidth);
            // is80211mcResponder marks access points that answer RTT ranging; only these are kept
            // for measureDistance.
            boolean rttCapable = result.is80211mcResponder();
            ap.put("rttCapable", rttCapable);

            // The same JSObject goes into both arrays, so an RTT-capable entry appears in
            // allAccessPoints and in rttAccessPoints.
            allAccessPoints.put(ap);

            if (rttCapable) {
                rttCapableAccessPoints.add(result);
                rttAccessPoints.put(ap);
            }
        }

        JSObject result = new JSObject();
        // For example, 12 results with 3 responders give totalAccessPoints 12 and rttCapableCount
        // 3.
        result.put("totalAccessPoints", scanResults.size());
        result.put("rttCapableCount", rttCapableAccessPoints.size());
        result.put("allAccessPoints", allAccessPoints);
        result.put("rttAccessPoints", rttAccessPoints);

        Log.d(TAG, "Scan complete: " + scanResults.size() +
                " APs, " + rttCapableAccessPoints.size() + " RTT capable");

        call.resolve(result);
    }

    @PluginMethod
    public void measureDistance(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            call.reject("WiFi RTT requires Android 9+", null, null, null);
            return;
        }

        // wifiRttManager is null below Android 9 or when the service lookup returned null;
        // isAvailable can also turn false while the app runs.
        if (wifiRttManager == null || !wifiRttManager.isAvailable()) {
            call.reject("WiFi RTT not available", null, null, null);
            return;
        }

        // The list is kept only in memory in this instance, so a scan must have succeeded here
        // first.
        if (rttCapableAccessPoints.isEmpty()) {
            call.reject("No RTT-capable access points found. Run scanAccessPoints() first.", null, null, null);
            return;
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            call.reject("Location permission required", null, null, null);
            return;
        }

        performRttRanging(call);
    }

    private void performRttRanging(PluginCall call) {
        try {
            // Fine location, and on Android 13 and later nearby devices, are confirmed right
            // before startRanging; missing ones reject the call instead of prompting.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                call.reject("Location permission required", null, null, null);
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.NEARBY_WIFI_DEVICES)
                        != PackageManager.PERMISSION_GRANTED) {
                    call.reject("Nearby WiFi Devices permission required", null, null, null);
                    return;
                }
            }

            // Ranging covers at most the first 10 RTT-capable access points.
            int maxAps = Math.min(10, rttCapableAccessPoints.size());
            // subList is a view of the shared list, so it is read at once by the loop below,
            // before any later scan can clear it.
            List<ScanResult> apsToRange = rttCapableAccessPoints.subList(0, maxAps);

            RangingRequest.Builder requestBuilder = new RangingRequest.Builder();

            for (ScanResult ap : apsToRange) {
                requestBuilder.addAccessPoint(ap);
            }
            RangingRequest request = requestBuilder.build();
            // Ranging callbacks run on the main executor; getMainExecutor needs API 28, which the
            // P check in measureDistance ensures.
            Executor executor = getContext().getMainExecutor();

            // The call is handed to WifiRttCallback; this method itself does not resolve it on
            // success.
            wifiRttManager.startRanging(request, executor, new WifiRttCallback(call));

        } catch (Exception e) {
            // Any exception from building or starting the request, such as a SecurityException,
            // rejects the call with its message.
            Log.e(TAG, "RTT ranging error", e);
            call.reject("RTT ranging error: " + e.getMessage(), null, null, null);
        }
    }

    /**
     * Estimates a position by least-squares multilateration from access points
     * with known coordinates and measured distances. The result is reported as
     * unverified and not authoritative.
     */
    @PluginMethod
    public void trilaterate(PluginCall call) {
        JSONArray accessPoints = call.getArray("accessPoints");

        // Three is the minimum for a two-dimensional position from distances, so fewer are
        // rejected before any parsing.
        if (accessPoints == null || accessPoints.length() < 3) {
            call.reject("At least 3 access points with known coordinates required", null, null, null);
            return;
        }

        try {
            List<RttRangeSample> samples = new ArrayList<>();
            for (int i = 0; i < accessPoints.length(); i++) {
                // getDouble throws JSONException on a missing or non-numeric lat, lon or distance,
                // which ends in the catch below; the two uncertainty fields fall back to 2.0 and
                // 25.0.
                JSONObject ap = JSObject.fromJSONObject(accessPoints.getJSONObject(i));
                samples.add(new RttRangeSample(
                    ap.getDouble("lat"),
                    ap.getDouble("lon"),
                    ap.getDouble("distance"),
                    ap.optDouble("distanceStdDev", 2.0),
                    ap.optDouble("coordinateUncertainty", 25.0)
                ));
            }

            // A null result means the solver produced no fix; it is reported as degenerate
            // geometry or inconsistent measurements.
            PositionFix fix = CallHelper.solveLocationFix(new ArrayList<>(samples));
            if (fix == null) {
                call.reject("RTT geometry is degenerate or measurements are inconsistent", null, null, null);
                return;
            }

            JSObject result = new JSObject();
            result.put("lat", fix.latitude);
            result.put("lon", fix.longitude);
            result.put("accuracy", fix.accuracy);
            result.put("source", "wifi_rtt_unverified");
            result.put("method", "least_squares_multilateration");
            result.put("accessPointsUsed", fix.accessPointsUsed);
            result.put("residualMeters", fix.residualMeters);
            result.put("geometryScore", fix.geometryScore);
            result.put("authoritative", false);

            call.resolve(result);

        } catch (JSONException e) {
            call.reject("Invalid access points data: " + e.getMessage(), null, null, null);
        }
    }

}
