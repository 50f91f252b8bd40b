/*
 * Feeds synthetic events through Robolectric's sensor manager to the NativeSensors plugin and
 * checks what the page receives on each event channel and from getHeading. setUp registers five
 * sensors in a fixed order, and send() addresses them by index: 0 accelerometer, 1 gyroscope, 2
 * magnetic field, 3 rotation vector, 4 step counter. startListening is called before any event so
 * the plugin has listeners registered to receive them. stopListening must leave no listener
 * behind.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import java.util.ArrayList;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class NativeSensorsPluginTest {
    private ShadowSensorManager sensors;
    /**
     * Sensors in registration order. send() indexes this list, so reordering the type array
     * changes which sensor each call drives.
     */
    private final List<Sensor> device = new ArrayList<>();

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        PluginHostActivity.plugins = List.of(NativeSensorsPlugin.class);
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_STEP_COUNTER}) {
            Sensor sensor = ShadowSensor.newInstance(type);
            sensors.addSensor(sensor);
            device.add(sensor);
        }
    }

    private void send(int sensorIndex, float... values) {
        Sensor sensor = device.get(sensorIndex);
        // The event goes only to listeners registered for this sensor, as the platform delivers
        // it.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    @Test
    public void startListeningStreamsSensorEventsToThePage() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            String accel = page.listen("NativeSensors", "accelerometerChange");
            String motion = page.listen("NativeSensors", "motionChange");
            String gyro = page.listen("NativeSensors", "gyroscopeChange");
            String steps = page.listen("NativeSensors", "stepCount");
            String compass = page.listen("NativeSensors", "compassChange");
            JSONObject started = page.call("NativeSensors", "startListening", new JSONObject().put("interval", 20));
            assertTrue(started.toString(), started.getJSONObject("data").getBoolean("success"));

            // Accelerometer (3, 4, 0) gives magnitude sqrt(9 + 16) = 5, the value asserted below.
            send(0, 3f, 4f, 0f);
            send(1, 0.1f, 0.2f, 0.3f);
            // Readings 1000 then 1012 arrive on the page as 12 steps, so the count is measured
            // from the first reading.
            send(4, 1000f);
            send(4, 1012f);
            // The rotation vector's z part is sin(θ/2). With sin(-45°), the device is turned -90°
            // about the vertical axis, which the page should see as heading 90.
            send(3, 0f, 0f, (float) Math.sin(Math.toRadians(-45)));

            assertEquals(5.0, PageBridge.events(accel).get(0).getDouble("magnitude"), 1e-4);
            assertTrue(PageBridge.events(motion).get(0).getBoolean("isMoving"));
            assertEquals(0.2, PageBridge.events(gyro).get(0).getDouble("y"), 1e-4);
            assertEquals(12, PageBridge.events(steps).get(0).getInt("steps"));
            assertEquals(90.0, PageBridge.events(compass).get(0).getDouble("heading"), 0.5);

            JSONObject stopped = page.call("NativeSensors", "stopListening", null);
            assertTrue(stopped.toString(), stopped.getJSONObject("data").getBoolean("success"));
            // No listener may remain on any sensor once listening stops.
            assertTrue(sensors.getListeners().isEmpty());
        }
    }

    @Test
    public void getHeadingOnADeviceWithARotationVectorSensor() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // startListening comes first so getHeading has readings from the sensors below to
            // answer from.
            page.call("NativeSensors", "startListening", null);
            // Lying flat with magnetic north along the device's -x axis: the top points east.
            send(0, 0f, 0f, 9.81f);
            // A field of (-30, 0, -40) has its horizontal part entirely along -x, with magnitude
            // 50 in all.
            send(2, -30f, 0f, -40f);
            send(3, 0f, 0f, (float) Math.sin(Math.toRadians(-45)));

            JSONObject heading = page.call("NativeSensors", "getHeading", null).getJSONObject("data");
            assertEquals(90.0, heading.getDouble("heading"), 0.5);
            // With rotation vector, accelerometer and magnetic readings all present, the heading
            // is reported with "high" accuracy.
            assertEquals("high", heading.getString("accuracy"));
        }
    }
}
