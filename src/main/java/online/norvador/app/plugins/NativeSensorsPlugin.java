/*
 * Reads motion, orientation and step sensors and pushes their readings to the web layer as
 * accelerometerChange, motionChange, compassChange, gyroscopeChange and stepCount events. load
 * looks the sensors up once. startListening registers this object for each sensor found, using the
 * interval and motion thresholds from the call. onSensorChanged then routes each event by sensor
 * type into per-sensor handlers, which share the latest raw readings, the smoothed heading and the
 * motion state. getHeading, getMotionState and the other plugin methods read that shared state on
 * demand. stopListening and handleOnDestroy unregister the listener from every sensor at once. The
 * compass comes from the rotation vector when one exists, and otherwise from accelerometer and
 * magnetometer fusion.
 */
package online.norvador.app.plugins;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeSensors")
public class NativeSensorsPlugin extends Plugin implements SensorEventListener {

    private static final String TAG = "NativeSensors";

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor gyroscope;
    private Sensor magnetometer;
    private Sensor rotationVectorSensor;
    private Sensor stepCounter;
    private Sensor gravitySensor;

    private boolean isListening = false;
    /**
     * This is the minimum gap between accelerometer events sent to JavaScript. It also picks the
     * sensor delay through getSensorDelay.
     */
    private int updateInterval = 100; // ms
    private long lastUpdate = 0;

    /**
     * These hold the latest raw readings and are overwritten in place on each event. gravityValues
     * stays all zero until a gravity event arrives.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magnetometerValues = new float[3];
    private float[] gravityValues = new float[3];

    /**
     * A value of -1 means no heading yet, so the first reading is taken unsmoothed. The field is
     * shared by the magnetometer and rotation-vector paths.
     */
    private float smoothedCompassHeading = -1;
    private float lastReportedHeading = -1;
    /**
     * This is updated only when a compass event is actually emitted, so the 50 ms gate is measured
     * from the last emitted heading.
     */
    private long lastCompassUpdate = 0;

    private float lastMagnitude = 0;
    private boolean isMoving = false;
    private float movementThreshold = 1.5f;
    private long lastMotionTime = 0;
    private long stationaryTimeout = 3000;

    /**
     * A value of -1 means no baseline yet. TYPE_STEP_COUNTER reports a cumulative count since
     * boot, so steps are counted relative to the first value seen.
     */
    private int initialStepCount = -1;
    private int currentStepCount = 0;

    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        super.load();

        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (rotationVectorSensor == null) {
                // Android computes the game rotation vector without the magnetic field, so
                // headings from it are not referenced to magnetic north.
                rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            }
        }

        Log.i(TAG, "✅ NativeSensorsPlugin loaded");
        Log.i(TAG, "📱 Accelerometer: " + (accelerometer != null ? "YES" : "NO"));
        Log.i(TAG, "📱 Gyroscope: " + (gyroscope != null ? "YES" : "NO"));
        Log.i(TAG, "📱 Magnetometer: " + (magnetometer != null ? "YES" : "NO"));
        Log.i(TAG, "📱 RotationVector: " + (rotationVectorSensor != null ? "YES" : "NO"));
        Log.i(TAG, "📱 Step Counter: " + (stepCounter != null ? "YES" : "NO"));
    }

    @PluginMethod
    public void startListening(PluginCall call) {
        // A second start while listening succeeds but ignores the new interval and threshold
        // arguments.
        if (isListening) {
            call.resolve(createResult(true, "Already listening"));
            return;
        }

        updateInterval = call.getInt("interval", 100);
        movementThreshold = call.getFloat("movementThreshold", 1.5f);
        stationaryTimeout = call.getInt("stationaryTimeout", 3000);

        // For example, the default 100 ms maps to SENSOR_DELAY_UI. The rotation vector and step
        // counter below ignore this value and use fixed rates.
        int delay = getSensorDelay(updateInterval);

        if (sensorManager != null) {
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, delay);
            }
            if (gyroscope != null) {
                sensorManager.registerListener(this, gyroscope, delay);
            }
            // With a rotation vector the compass events come from it alone; the magnetometer is
            // still registered because getHeading reads its raw values.
            if (rotationVectorSensor != null) {
                sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
            }
            if (magnetometer != null) {
                sensorManager.registerListener(this, magnetometer, delay);
            }
            if (stepCounter != null) {
                sensorManager.registerListener(this, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (gravitySensor != null) {
                sensorManager.registerListener(this, gravitySensor, delay);
            }

            // This is set whenever a SensorManager exists, even if no individual sensor was found.
            isListening = true;
            Log.i(TAG, "▶️ Started listening (interval: " + updateInterval + "ms)");
            call.resolve(createResult(true, "Started"));
        } else {
            call.resolve(createResult(false, "SensorManager not available"));
        }
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        if (!isListening) {
            call.resolve(createResult(true, "Not listening"));
            return;
        }

        if (sensorManager != null) {
            // This single call removes the registration for every sensor. The smoothed heading,
            // step baseline and motion state are kept, so a later start continues from them.
            sensorManager.unregisterListener(this);
        }
        isListening = false;
        Log.i(TAG, "⏹️ Stopped listening");
        call.resolve(createResult(true, "Stopped"));
    }

    @PluginMethod
    public void getHeading(PluginCall call) {
        // The heading is computed fresh from the last raw accelerometer and magnetometer values,
        // not from the smoothed compass value. It is -1 when there is no magnetometer or no valid
        // rotation matrix.
        float heading = calculateHeading();
        JSObject ret = new JSObject();
        ret.put("heading", heading);
        // The value only reflects whether a magnetometer exists, not the sensor's reported
        // accuracy.
        ret.put("accuracy", magnetometer != null ? "high" : "unavailable");
        call.resolve(ret);
    }

    @PluginMethod
    public void getMotionState(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("isMoving", isMoving);
        ret.put("magnitude", lastMagnitude);
        ret.put("lastMotionTime", lastMotionTime);
        // Before any motion, lastMotionTime is 0, so this returns the current epoch time in
        // milliseconds.
        ret.put("timeSinceMotion", System.currentTimeMillis() - lastMotionTime);
        call.resolve(ret);
    }

    @PluginMethod
    public void checkAvailability(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("accelerometer", accelerometer != null);
        ret.put("gyroscope", gyroscope != null);
        ret.put("magnetometer", magnetometer != null);
        ret.put("stepCounter", stepCounter != null);
        ret.put("gravity", gravitySensor != null);

        if (accelerometer != null) {
            ret.put("accelerometerVendor", accelerometer.getVendor());
            ret.put("accelerometerResolution", accelerometer.getResolution());
        }

        call.resolve(ret);
    }

    @PluginMethod
    public void resetStepCounter(PluginCall call) {
        // The next step-counter event becomes the new baseline, so counting restarts from 0. That
        // first event itself emits nothing because its result equals 0.
        initialStepCount = -1;
        currentStepCount = 0;
        call.resolve(createResult(true, "Step counter reset"));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, accelerometerValues, 0, 3);
                processAccelerometer(currentTime);
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, magnetometerValues, 0, 3);
                // When a rotation vector exists, the magnetometer only refreshes the raw values
                // used by getHeading.
                if (rotationVectorSensor == null) {
                    processCompass(currentTime);
                }
                break;

            case Sensor.TYPE_ROTATION_VECTOR:
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                processRotationVector(event.values, currentTime);
                break;

            case Sensor.TYPE_GRAVITY:
                // Gravity is only stored here. It is consumed by the next accelerometer sample.
                System.arraycopy(event.values, 0, gravityValues, 0, 3);
                break;

            case Sensor.TYPE_GYROSCOPE:
                processGyroscope(event.values, currentTime);
                break;

            case Sensor.TYPE_STEP_COUNTER:
                // The step counter delivers its cumulative count as a float in values[0], which is
                // truncated to an int.
                processStepCounter((int) event.values[0]);
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not used
    }

    private void processAccelerometer(long currentTime) {
        // Samples arriving within updateInterval of the last processed one are discarded entirely,
        // including for motion detection.
        if (currentTime - lastUpdate < updateInterval) return;
        lastUpdate = currentTime;

        float x = accelerometerValues[0];
        float y = accelerometerValues[1];
        float z = accelerometerValues[2];

        // Subtracting gravity leaves linear acceleration. For a phone at rest, raw (0, 0, 9.81)
        // minus gravity (0, 0, 9.81) gives magnitude 0. Without any gravity reading, the 9.81
        // stays in the magnitude.
        float linearX = x - gravityValues[0];
        float linearY = y - gravityValues[1];
        float linearZ = z - gravityValues[2];

        float magnitude = (float) Math.sqrt(linearX * linearX + linearY * linearY + linearZ * linearZ);
        lastMagnitude = magnitude;

        boolean wasMoving = isMoving;
        // Motion is flagged at once on one sample above the threshold, but it clears only after
        // stationaryTimeout ms with no such sample. For example, with the last motion at t=10000
        // and a timeout of 3000, the first quiet sample after t=13000 clears it.
        if (magnitude > movementThreshold) {
            isMoving = true;
            lastMotionTime = currentTime;
        } else if (currentTime - lastMotionTime > stationaryTimeout) {
            isMoving = false;
        }

        JSObject data = new JSObject();
        data.put("x", x);
        data.put("y", y);
        data.put("z", z);
        data.put("linearX", linearX);
        data.put("linearY", linearY);
        data.put("linearZ", linearZ);
        data.put("magnitude", magnitude);
        data.put("timestamp", currentTime);

        notifyListeners("accelerometerChange", data);

        // A motionChange event fires only on a transition, not on every sample.
        if (wasMoving != isMoving) {
            JSObject motionData = new JSObject();
            motionData.put("isMoving", isMoving);
            motionData.put("magnitude", magnitude);
            motionData.put("timestamp", currentTime);
            notifyListeners("motionChange", motionData);
            Log.i(TAG, isMoving ? "🚗 Started moving" : "⏸️ Stopped moving");
        }
    }

    private void processCompass(long currentTime) {
        // The 50 ms gate limits compass events to at most 20 per second.
        if (currentTime - lastCompassUpdate < 50) return;

        float heading = calculateHeading();
        if (heading < 0) return;

        if (smoothedCompassHeading < 0) {
            smoothedCompassHeading = heading;
        } else {
            // The difference is wrapped into -180..180 so smoothing takes the short way round. For
            // example, smoothed 350 and reading 10 give diff -340, then +20, so the heading moves
            // 3° to 353 rather than swinging back through 180.
            float diff = heading - smoothedCompassHeading;
            if (diff > 180) diff -= 360;
            if (diff < -180) diff += 360;
            smoothedCompassHeading += 0.15f * diff;
            if (smoothedCompassHeading < 0) smoothedCompassHeading += 360;
            if (smoothedCompassHeading >= 360) smoothedCompassHeading -= 360;
        }

        float headingDiff = Math.abs(smoothedCompassHeading - lastReportedHeading);
        if (headingDiff > 180) headingDiff = 360 - headingDiff;

        // Changes under 5° from the last reported heading are suppressed. The first report always
        // passes because lastReportedHeading starts at -1.
        if (lastReportedHeading >= 0 && headingDiff < 5) return;

        lastReportedHeading = smoothedCompassHeading;
        lastCompassUpdate = currentTime;

        JSObject data = new JSObject();
        data.put("heading", smoothedCompassHeading);
        data.put("timestamp", currentTime);
        notifyListeners("compassChange", data);
    }

    private void processRotationVector(float[] values, long currentTime) {
        if (currentTime - lastCompassUpdate < 50) return;

        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values);

        float[] orientation = new float[3];
        SensorManager.getOrientation(rotationMatrix, orientation);

        // orientation[0] is the azimuth in radians from -π to π. Negative degrees are shifted, so
        // -90 becomes 270.
        float heading = (float) Math.toDegrees(orientation[0]);
        if (heading < 0) heading += 360;

        if (smoothedCompassHeading < 0) {
            smoothedCompassHeading = heading;
        } else {
            float diff = heading - smoothedCompassHeading;
            if (diff > 180) diff -= 360;
            if (diff < -180) diff += 360;
            // This path smooths with 0.3 and reports at 3°, so it follows changes faster than the
            // magnetometer path's 0.15 and 5°.
            smoothedCompassHeading += 0.3f * diff;
            if (smoothedCompassHeading < 0) smoothedCompassHeading += 360;
            if (smoothedCompassHeading >= 360) smoothedCompassHeading -= 360;
        }

        float headingDiff = Math.abs(smoothedCompassHeading - lastReportedHeading);
        if (headingDiff > 180) headingDiff = 360 - headingDiff;

        if (lastReportedHeading >= 0 && headingDiff < 3) return;

        lastReportedHeading = smoothedCompassHeading;
        lastCompassUpdate = currentTime;

        JSObject data = new JSObject();
        data.put("heading", smoothedCompassHeading);
        data.put("timestamp", currentTime);
        notifyListeners("compassChange", data);
    }

    /**
     * Gyroscope events are not throttled, so every sample is forwarded at the registered rate.
     */
    private void processGyroscope(float[] values, long currentTime) {
        JSObject data = new JSObject();
        data.put("x", values[0]);
        data.put("y", values[1]);
        data.put("z", values[2]);
        data.put("timestamp", currentTime);
        notifyListeners("gyroscopeChange", data);
    }

    private void processStepCounter(int stepCount) {
        if (initialStepCount < 0) {
            initialStepCount = stepCount;
        }

        // For example, a baseline of 5000 and a reading of 5012 give steps 12 and totalSteps 5012.
        // An event is emitted only when the relative count changes.
        int steps = stepCount - initialStepCount;
        if (steps != currentStepCount) {
            currentStepCount = steps;

            JSObject data = new JSObject();
            data.put("steps", steps);
            data.put("totalSteps", stepCount);
            data.put("timestamp", System.currentTimeMillis());
            notifyListeners("stepCount", data);
        }
    }

    private float calculateHeading() {
        if (magnetometer == null) return -1;

        float[] rotationMatrix = new float[9];
        float[] orientation = new float[3];
        // getRotationMatrix returns false when it cannot form a valid matrix, such as before any
        // accelerometer reading while the values are still zero. In that case the method returns
        // -1.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues)) {
            SensorManager.getOrientation(rotationMatrix, orientation);
            float heading = (float) Math.toDegrees(orientation[0]);
            if (heading < 0) heading += 360;
            return heading;
        }

        return -1;
    }

    private int getSensorDelay(int intervalMs) {
        // Boundaries are inclusive: 20 ms or less maps to FASTEST, up to 60 to GAME, up to 200 to
        // UI, and anything longer to NORMAL. Android treats these rates as hints.
        if (intervalMs <= 20) return SensorManager.SENSOR_DELAY_FASTEST;
        if (intervalMs <= 60) return SensorManager.SENSOR_DELAY_GAME;
        if (intervalMs <= 200) return SensorManager.SENSOR_DELAY_UI;
        return SensorManager.SENSOR_DELAY_NORMAL;
    }

    private JSObject createResult(boolean success, String message) {
        JSObject result = new JSObject();
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    @Override
    public void handleOnDestroy() {
        // Unregistering here stops sensor callbacks once the plugin is destroyed, even if
        // stopListening was never called.
        if (isListening && sensorManager != null) {
            sensorManager.unregisterListener(this);
            isListening = false;
        }
        super.handleOnDestroy();
    }
}
