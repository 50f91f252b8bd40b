/*
 * Exposes a Capacitor plugin named BackgroundLocation whose calls control
 * BackgroundLocationService, a foreground service that only shows an ongoing notification. A start
 * call passes through a chain of steps: the background-location disclosure check, then the
 * foreground location permission, then on Android 10 and later the background location permission,
 * and finally the service start. Each step either resolves the same PluginCall with a failure
 * result or hands it to the next step. Most responses are built by createResult, so they share one
 * set of flags, including the live notificationServiceRunning value read from the service's static
 * state.
 */
package online.norvador.app.plugins;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PermissionState;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Background Location Plugin
 * 
 * Controls the foreground service that shows the ongoing notification.
 * Location tracking and uploads are owned by SmartLocationPlugin.
 */
@CapacitorPlugin(
    name = "BackgroundLocation",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"
            }
        ),
        @Permission(
            alias = "backgroundLocation",
            strings = {"android.permission.ACCESS_BACKGROUND_LOCATION"}
        ),
        @Permission(
            alias = "foregroundService",
            strings = {"android.permission.FOREGROUND_SERVICE"}
        )
    }
)
public class BackgroundLocationPlugin extends Plugin {
    private static final String TAG = "BackgroundLocation";

    // Static entry point that hands a disclosure decision back to the plugin instance that started
    // the flow, so the pending PluginCall continues against that instance's permission state.
    public static void onDisclosureResult(
            BackgroundLocationPlugin plugin, PluginCall call, boolean accepted) {
        plugin.handleDisclosureDecision(call, accepted);
    }

    // A decline resolves without requesting any permission, with backgroundConsentDenied set and
    // backgroundEnabled false.
    private void handleDisclosureDecision(PluginCall call, boolean accepted) {
        if (!accepted) {
            call.resolve(createResult(false, "Background location disclosure declined", false, true, false));
            return;
        }

        continueAfterDisclosure(call);
    }

    // Foreground location is asked for first; locationPermissionCallback re-enters
    // requestBackgroundPermissionOrStart with the same call only once that permission is granted.
    private void continueAfterDisclosure(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "locationPermissionCallback");
        } else {
            requestBackgroundPermissionOrStart(call);
        }
    }
    
    @Override
    public void load() {
        Log.i(TAG, "✅ BackgroundLocationPlugin loaded");
    }
    
    @PluginMethod
    public void start(PluginCall call) {
        // Repeated start calls resolve as success here without showing the disclosure again or
        // starting a second service.
        if (BackgroundLocationService.isRunning()) {
            call.resolve(createResult(true, "Already running", true, false, false));
            return;
        }

        // Shows the background location disclosure before any permission request
        BackgroundLocationConsent.checkBackgroundConsent(
            getActivity(),
            getContext(),
            call.getBoolean("userInitiated", false),
            new PluginDispatch(this, call, 2)
        );
    }
    
    @PluginMethod
    public void stop(PluginCall call) {
        try {
            // stopService returns without waiting for onDestroy, so the result built below may
            // still report the service as running for a moment.
            Intent serviceIntent = new Intent(getContext(), BackgroundLocationService.class);
            getContext().stopService(serviceIntent);
            
            Log.i(TAG, "⏹️ Background location notification stopped");
            call.resolve(createResult(true, "Stopped"));
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop service", e);
            // Failures resolve rather than reject, so JavaScript callers must check success; the
            // message is the exception message, which can be null.
            call.resolve(createResult(false, e.getMessage()));
        }
    }
    
    @PluginMethod
    public void isRunning(PluginCall call) {
        // running and notificationServiceRunning carry the same value, and the last two fields are
        // the same constants that createResult adds.
        JSObject ret = new JSObject();
        boolean running = BackgroundLocationService.isRunning();
        ret.put("running", running);
        ret.put("notificationServiceRunning", running);
        ret.put("trackingOwner", "SmartLocationPlugin");
        ret.put("survivesActivityDestruction", false);
        call.resolve(ret);
    }
    
    @PluginMethod
    public void updateSettings(PluginCall call) {
        // The notification service does no location work.
        call.resolve(createResult(true, "Notification service has no location cadence; update SmartLocation settings"));
    }
    
    // ========================================================================
    // PERMISSION CALLBACKS
    // ========================================================================
    
    @PermissionCallback
    private void locationPermissionCallback(PluginCall call) {
        // Runs after the system dialog for the location alias; a denial ends the flow with both
        // denial flags false, unlike the background denial below.
        if (getPermissionState("location") == PermissionState.GRANTED) {
            requestBackgroundPermissionOrStart(call);
        } else {
            call.resolve(createResult(false, "Location permission denied", false, false, false));
        }
    }
    
    @PermissionCallback
    private void backgroundPermissionCallback(PluginCall call) {
        // Reached only on Android 10 and later, because that is the only path that requests this
        // alias.
        if (getPermissionState("backgroundLocation") == PermissionState.GRANTED) {
            startService(call);
        } else {
            call.resolve(createResult(false, "Background location permission denied",
                    false, false, true));
        }
    }
    
    // ========================================================================
    // HELPER METHODS
    // ========================================================================
    
    private void requestBackgroundPermissionOrStart(PluginCall call) {
        // Android 10+ requires separate "Allow all the time" permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Below Android 10 the background alias is never checked and the service starts
            // directly.
            if (getPermissionState("backgroundLocation") != PermissionState.GRANTED) {
                requestPermissionForAlias("backgroundLocation", call, "backgroundPermissionCallback");
                return;
            }
        }
        startService(call);
    }
    
    private void startService(PluginCall call) {
        try {
            // Start the ongoing notification only; tracking stays with SmartLocationPlugin.
            Intent serviceIntent = new Intent(getContext(), BackgroundLocationService.class);

            // Android 8.0 and later need a foreground-service start, which
            // NotificationSetup.startForegroundCompat performs; older versions use a plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationSetup.startForegroundCompat(getContext(), serviceIntent);
            } else {
                getContext().startService(serviceIntent);
            }

            Log.i(TAG, "✅ Foreground notification started; SmartLocationPlugin owns tracking");
            // Success means the start request was accepted, not that the service is up: running
            // becomes true only in the service's onStartCommand, so notificationServiceRunning
            // here can still be false.
            call.resolve(createResult(
                    true,
                    "Background tracking started while the app Activity remains alive",
                    true,
                    false,
                    false
            ));

        } catch (Exception e) {
            Log.e(TAG, "Failed to start service", e);
            call.resolve(createResult(false, e.getMessage(), false, false, false));
        }
    }
    
    private JSObject createResult(boolean success, String message) {
        // Short form used by stop: backgroundEnabled comes from the live service state instead of
        // being passed in, and both denial flags are false.
        return createResult(success, message, BackgroundLocationService.isRunning(), false, false);
    }

    private JSObject createResult(
            boolean success,
            String message,
            boolean backgroundEnabled,
            boolean backgroundConsentDenied,
            boolean backgroundPermissionDenied) {
        JSObject ret = new JSObject();
        ret.put("success", success);
        ret.put("message", message);
        ret.put("backgroundEnabled", backgroundEnabled);
        // foregroundOnly is always the inverse of backgroundEnabled, so callers can read either
        // flag.
        ret.put("foregroundOnly", !backgroundEnabled);
        ret.put("backgroundConsentDenied", backgroundConsentDenied);
        ret.put("backgroundPermissionDenied", backgroundPermissionDenied);
        ret.put("notificationServiceRunning", BackgroundLocationService.isRunning());
        ret.put("trackingOwner", "SmartLocationPlugin");
        ret.put("survivesActivityDestruction", false);
        return ret;
    }
}
