/*
 * A Capacitor plugin, "ActivityRecognition", that registers for Google Play services activity
 * transitions and forwards them to JavaScript as "activityChange" events. startTracking makes sure
 * the Android 10+ permission is granted, requesting it if needed. startActivityUpdates then
 * registers a broadcast PendingIntent aimed at ActivityRecognitionReceiver. That receiver reaches
 * the plugin through the static instance and calls onActivityDetected. The latest activity lives
 * in static fields that getCurrentActivity reads back. stopTracking and handleOnDestroy remove the
 * registration.
 */
package online.norvador.app.plugins;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity tracking through the Activity Recognition API
 * Android 10+ (API 29+) - requires ACTIVITY_RECOGNITION permission
 */
@CapacitorPlugin(
        name = "ActivityRecognition",
        permissions = {
                @Permission(
                        alias = "activityRecognition",
                        strings = { "com.google.android.gms.permission.ACTIVITY_RECOGNITION" }
                ),
                @Permission(
                        alias = "activityRecognitionAndroid10",
                        strings = { "android.permission.ACTIVITY_RECOGNITION" }
                )
        }
)
public class ActivityRecognitionPlugin extends Plugin {
    private static final String TAG = "ActivityRecognition";

    private ActivityRecognitionClient activityRecognitionClient;
    // The same PendingIntent is passed to both registration and removal, so it must stay the one
    // created in startActivityUpdates.
    private PendingIntent activityPendingIntent;
    // Set true only when the registration task succeeds; the stop and destroy paths set it false.
    private boolean isListening = false;

    // Latest detected activity state
    private static String lastActivity = "UNKNOWN";
    // These are static, so they outlive a plugin instance. They hold "UNKNOWN", 0 and 0 until the
    // first detection is forwarded.
    private static int lastConfidence = 0;
    private static long lastActivityTime = 0;

    // Instance reference for receiver callbacks
    private static ActivityRecognitionPlugin instance;

    @Override
    public void load() {
        super.load();
        // The receiver finds the plugin through this field, so the most recently loaded instance
        // receives the events.
        instance = this;
        activityRecognitionClient = ActivityRecognition.getClient(getContext());
        Log.i(TAG, "\u2705 ActivityRecognitionPlugin loaded");
    }

    /**
     * Permission callback
     */
    @PermissionCallback
    private void activityPermissionCallback(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10+ the outcome of the permission request decides the result; on older
            // versions tracking starts at once.
            if (getPermissionState("activityRecognitionAndroid10") == PermissionState.GRANTED) {
                startActivityUpdates(call);
            } else {
                call.resolve(createResult(false, "Activity recognition permission denied"));
            }
        } else {
            startActivityUpdates(call);
        }
    }

    /**
     * Create result object
     */
    private JSObject createResult(boolean success, String message) {
        JSObject result = new JSObject();
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    /**
     * Get plugin instance for external access
     */
    public static ActivityRecognitionPlugin getInstance() {
        return instance;
    }

    /**
     * Convert activity type constant to readable name
     */
    private String getActivityName(int type) {
        // Only these seven types get names; every other type code becomes "UNKNOWN".
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return "IN_VEHICLE";
            case DetectedActivity.ON_BICYCLE:
                return "ON_BICYCLE";
            case DetectedActivity.ON_FOOT:
                return "ON_FOOT";
            case DetectedActivity.RUNNING:
                return "RUNNING";
            case DetectedActivity.STILL:
                return "STILL";
            case DetectedActivity.TILTING:
                return "TILTING";
            case DetectedActivity.WALKING:
                return "WALKING";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Called by receiver when activity changes
     */
    public void onActivityDetected(int activityType, int confidence) {
        String activityName = getActivityName(activityType);

        // Only notify if activity changed significantly
        if (activityName.equals(lastActivity) && Math.abs(confidence - lastConfidence) < 10) {
            return; // Skip minor updates
        }

        lastActivity = activityName;
        lastConfidence = confidence;
        // The timestamp records when the event was forwarded here, not when the system detected
        // it.
        lastActivityTime = System.currentTimeMillis();

        Log.i(TAG, "\ud83d\ude97 Activity: " + activityName + " (" + confidence + "%)");

        // Notify JavaScript
        JSObject data = new JSObject();
        data.put("activity", activityName);
        data.put("confidence", confidence);
        data.put("timestamp", lastActivityTime);

        // Convenience booleans
        data.put("isInVehicle", "IN_VEHICLE".equals(activityName));
        // isWalking is true for both WALKING and ON_FOOT.
        data.put("isWalking", "WALKING".equals(activityName) || "ON_FOOT".equals(activityName));
        data.put("isStill", "STILL".equals(activityName));

        notifyListeners("activityChange", data);
    }

    /**
     * Start activity recognition tracking
     */
    @PluginMethod
    public void startTracking(PluginCall call) {
        // Resolves success without registering a second time.
        if (isListening) {
            call.resolve(createResult(true, "Already tracking"));
            return;
        }

        // Check permission for Android 10+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (getPermissionState("activityRecognitionAndroid10") != PermissionState.GRANTED) {
                // The same call is handed to activityPermissionCallback, which carries on once the
                // user answers.
                requestPermissionForAlias("activityRecognitionAndroid10", call, "activityPermissionCallback");
                return;
            }
        }

        startActivityUpdates(call);
    }

    /**
     * Stop activity recognition tracking
     */
    @PluginMethod
    public void stopTracking(PluginCall call) {
        // Resolves success when there is nothing to remove.
        if (!isListening || activityPendingIntent == null) {
            call.resolve(createResult(true, "Not tracking"));
            return;
        }

        try {
            // Without the permission the removal is not attempted. Local state is cleared and the
            // call still resolves as success.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACTIVITY_RECOGNITION)
                            != PackageManager.PERMISSION_GRANTED) {
                isListening = false;
                activityPendingIntent = null;
                call.resolve(createResult(true, "Tracking permission already revoked"));
                return;
            }

            // Remove updates
            Task<Void> task = activityRecognitionClient.removeActivityTransitionUpdates(activityPendingIntent);
            // The state is cleared on the main thread only when removal succeeds. On failure the
            // call resolves false and isListening stays true.
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, unused -> {
                isListening = false;
                Log.i(TAG, "\ud83d\uded1 Stopped activity tracking");
                call.resolve(createResult(true, "Tracking stopped"));
            });
            task.addOnFailureListener(e -> {
                call.resolve(createResult(false, e.getMessage()));
            });

        } catch (Exception e) {
            // Errors resolve with success false and the exception message instead of rejecting the
            // call.
            call.resolve(createResult(false, e.getMessage()));
        }
    }

    /**
     * Get current activity status
     */
    @PluginMethod
    public void getCurrentActivity(PluginCall call) {
        JSObject result = new JSObject();
        result.put("activity", lastActivity);
        result.put("confidence", lastConfidence);
        result.put("timestamp", lastActivityTime);
        result.put("isInVehicle", "IN_VEHICLE".equals(lastActivity));
        result.put("isWalking", "WALKING".equals(lastActivity) || "ON_FOOT".equals(lastActivity));
        result.put("isStill", "STILL".equals(lastActivity));
        call.resolve(result);
    }

    /**
     * Start listening to activity updates
     */
    private void startActivityUpdates(PluginCall call) {
        try {
            // Double-check permission for Android 10+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Checked again because this method is also reached from the permission callback;
                // a denial resolves false.
                if (ContextCompat.checkSelfPermission(getContext(),android.Manifest.permission.ACTIVITY_RECOGNITION)
                        != PackageManager.PERMISSION_GRANTED) {
                    call.resolve(createResult(false, "Activity recognition permission denied"));
                    return;
                }
            }

            // Get update interval from call options (default: 10 seconds)
            int interval = call.getInt("interval", 10000);

            // Create intent for receiver
            Intent intent = new Intent(getContext(), ActivityRecognitionReceiver.class);
            // From Android 12 a PendingIntent must state its mutability. Mutable lets the
            // transition result be added to the broadcast.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
            // removal matches what was registered.
            activityPendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, flags);

            // Create transition request: in vehicle, on bicycle, on foot, walking, running, still
            int[] activityTypes = {DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT,
                    DetectedActivity.WALKING, DetectedActivity.RUNNING, DetectedActivity.STILL};

            List<ActivityTransition> transitions = new ArrayList<>();
            // Six types times enter and exit gives twelve transitions in the request.
            for (int activityType : activityTypes) {
                // Transition when entering the activity
                transitions.add(new ActivityTransition.Builder()
                        .setActivityType(activityType).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());

                // Transition when exiting the activity
                transitions.add(new ActivityTransition.Builder()
                        .setActivityType(activityType).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
            }

            ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

            // Request activity updates
            Task<Void> task = activityRecognitionClient.requestActivityTransitionUpdates(request, activityPendingIntent);
            // The success listener runs on the main thread, so isListening changes there.
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, unused -> {
                isListening = true;
                Log.i(TAG, "\u2705 Started activity tracking");
                call.resolve(createResult(true, "Tracking started"));
            });
            task.addOnFailureListener(e -> {
                Log.e(TAG, "\u274c Failed to start tracking", e);
                call.resolve(createResult(false, e.getMessage()));
            });

        } catch (Exception e) {
            Log.e(TAG, "Error starting activity tracking", e);
            call.resolve(createResult(false, e.getMessage()));
        }
    }

    @Override
    public void handleOnDestroy() {
        // Removal happens only while listening, and on Android 10+ only while the permission is
        // held. A SecurityException here is logged, and local state is cleared either way.
        if (isListening && activityPendingIntent != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACTIVITY_RECOGNITION)
                            == PackageManager.PERMISSION_GRANTED) {
                try {
                    activityRecognitionClient.removeActivityTransitionUpdates(activityPendingIntent);
                } catch (SecurityException e) {
                    Log.w(TAG, "Activity recognition permission was revoked during cleanup", e);
                }
            }
            isListening = false;
        }
        super.handleOnDestroy();
    }
}
