package online.norvador.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.os.SystemClock;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.RangingResultBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiRttManager;
import org.robolectric.shadows.WifiScanResultBuilder;

/**
 * The device's part in the start for location providers and fixes, GNSS measurements, sensors,
 * Wi-Fi scans and RTT ranging, and activity transitions: Robolectric's shadows are the device
 * here, and these lines drive them as a phone would:
 *   provider NAME on|off                    a LocationManager provider (gps, network) turned on or off
 *   location PROVIDER LAT LON ACC [mock]    a fix from that provider to its listeners (and its last known location)
 *   gnss COUNT CN0                          a GnssMeasurementsEvent of COUNT satellites at C/N0 dB-Hz
 *   sensor TYPE V1 V2 ...                   a SensorEvent of that Sensor.TYPE_* (-Dstart.sensors=TYPES,... lists the device's)
 *   wifiscan JSON                           scan results [{"ssid","bssid","rtt"}], then SCAN_RESULTS_AVAILABLE
 *   rtt JSON                                the ranging results [{"bssid","mm"}] for the pending ranging request
 *   transition TYPE enter|exit              Play services sends the app's transition PendingIntent a result
 * Play services is absent but for activity recognition, where PlayServices stands in for it.
 */
final class DeviceSensors {
    /** Sets the device up before the app starts. */
    void prepare() throws Exception {
        // A phone's default: both providers on (since boot, so no change is broadcast); the sensors
        // -Dstart.sensors lists.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        for (String type : System.getProperty("start.sensors", "").split(",")) {
            if (!type.isBlank()) shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Integer.parseInt(type.trim())));
        }
    }

    /** Plays one script line; false when the line is not one of these. */
    boolean perform(String line) throws Exception {
        String[] parts = line.split("\\s+");
        Application app = RuntimeEnvironment.getApplication();
        switch (parts[0]) {
            case "provider":
                locations().setProviderEnabled(parts[1], "on".equals(parts[2]));
                return true;
            case "location": {
                Location fix = new Location(parts[1]);
                fix.setLatitude(Double.parseDouble(parts[2]));
                fix.setLongitude(Double.parseDouble(parts[3]));
                fix.setAccuracy(Float.parseFloat(parts[4]));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                fix.setMock(parts.length > 5 && "mock".equals(parts[5]));
                locations().simulateLocation(fix);
                return true;
            }
            case "gnss": {
                List<GnssMeasurement> satellites = new ArrayList<>();
                for (int svid = 1; svid <= Integer.parseInt(parts[1]); svid++) {
                    GnssMeasurement satellite = new GnssMeasurement();
                    satellite.setSvid(svid);
                    satellite.setConstellationType(GnssStatus.CONSTELLATION_GPS);
                    satellite.setCn0DbHz(Double.parseDouble(parts[2]));
                    satellites.add(satellite);
                }
                locations().simulateGnssMeasurementsEvent(new GnssMeasurementsEvent.Builder()
                        .setClock(new GnssClock()).setMeasurements(satellites).build());
                return true;
            }
            case "sensor": {
                Sensor sensor = sensors().getDefaultSensor(Integer.parseInt(parts[1]));
                if (sensor == null) throw new IllegalArgumentException("no sensor of type " + parts[1] + " (-Dstart.sensors)");
                float[] values = new float[parts.length - 2];
                for (int i = 0; i < values.length; i++) values[i] = Float.parseFloat(parts[i + 2]);
                shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values)
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
                return true;
            }
            case "wifiscan": {
                JSONArray aps = new JSONArray(line.substring(8).trim());
                List<ScanResult> results = new ArrayList<>();
                for (int i = 0; i < aps.length(); i++) {
                    JSONObject ap = aps.getJSONObject(i);
                    results.add(new WifiScanResultBuilder().setSsid(ap.optString("ssid")).setBssid(ap.getString("bssid"))
                            .setIs80211McRttResponder(ap.optBoolean("rtt")).build());
                }
                shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                        .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
                return true;
            }
            case "rtt": {
                JSONArray ranges = new JSONArray(line.substring(3).trim());
                List<RangingResult> results = new ArrayList<>();
                for (int i = 0; i < ranges.length(); i++) {
                    JSONObject range = ranges.getJSONObject(i);
                    results.add(new RangingResultBuilder(RangingResult.STATUS_SUCCESS,
                            MacAddress.fromString(range.getString("bssid")), SystemClock.elapsedRealtime(),
                            range.getInt("mm")).build());
                }
                RangingResultCallback callback = PendingRanging.callback;
                if (callback == null) throw new IllegalStateException("no ranging request pending");
                PendingRanging.callback = null;
                PendingRanging.executor.execute(() -> callback.onRangingResults(results));
                return true;
            }
            case "transition": {
                // The PendingIntent the app handed to Play services, until it removes its updates.
                PendingIntent registered = PlayServices.transitions;
                if (registered == null) throw new IllegalStateException("the app gave no transition PendingIntent");
                int type = parts[1].matches("\\d+") ? Integer.parseInt(parts[1])
                        : DetectedActivity.class.getField(parts[1]).getInt(null);
                Intent fillIn = new Intent();
                SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(List.of(
                                new ActivityTransitionEvent(type, "exit".equals(parts[2]) ? ActivityTransition.ACTIVITY_TRANSITION_EXIT
                                        : ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos()))),
                        fillIn, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
                registered.send(app, 0, fillIn);
                return true;
            }
            default:
                return false;
        }
    }

    /** The device's Wi-Fi RTT radio: a ranging request waits for its "rtt" line. */
    @Implements(WifiRttManager.class)
    public static class PendingRanging extends ShadowWifiRttManager {
        static Executor executor;
        static RangingResultCallback callback;

        @Implementation
        @Override
        protected void startRanging(RangingRequest request, Executor executor, RangingResultCallback callback) {
            PendingRanging.executor = executor;
            PendingRanging.callback = callback;
        }
    }

    /**
     * Play services' part in activity recognition, a plain stand-in for the service on the phone:
     * the client's transition requests succeed, and it holds the app's PendingIntent until the app
     * removes its updates.
     */
    @Implements(ActivityRecognition.class)
    public static class PlayServices {
        static PendingIntent transitions;

        @Implementation
        protected static ActivityRecognitionClient getClient(Context context) {
            return (ActivityRecognitionClient) Proxy.newProxyInstance(ActivityRecognitionClient.class.getClassLoader(),
                    new Class<?>[] {ActivityRecognitionClient.class}, (client, method, args) -> {
                        switch (method.getName()) {
                            case "requestActivityTransitionUpdates":
                                transitions = (PendingIntent) args[1];
                                break;
                            case "removeActivityTransitionUpdates":
                                if (args[0].equals(transitions)) transitions = null;
                                break;
                            default:
                                throw new UnsupportedOperationException(method.getName());
                        }
                        return Tasks.forResult(null);
                    });
        }
    }

    private static ShadowLocationManager locations() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }
}
