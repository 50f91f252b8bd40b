/*
 * Exposes RuStore in-app update checks, starts and completion to the Capacitor web layer, but only
 * when the running package name matches the store package. Other builds resolve checks as
 * unavailable and reject the other calls. load builds an UpdateManager that shares an
 * InstallStateStore with a broadcast receiver, and registers a listener whose install state
 * changes reach JavaScript as installStateChanged events. checkForUpdate must succeed first: its
 * result is cached, and each start consumes that cache once before handing the work to the UI
 * thread. SDK task results come back through RuStoreUpdateCallback objects and the public static
 * on... methods, which settle the original PluginCall.
 */
package online.norvador.app.plugins;

import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import androidx.core.content.ContextCompat;

import app.work.DispatchRunnable;
import handles.TaskHandle;
import kotlin.Unit;
import listener.InstallStateListener;
import manager.UpdateManager;
import app.update.InstallStateReceiver;
import app.update.InstallStateStore;
import app.update.SharedCallbacks;

import ru.rustore.sdk.appupdate.model.AppUpdateInfo;
import ru.rustore.sdk.appupdate.model.AppUpdateOptions;
import ru.rustore.sdk.appupdate.model.InstallState;

@CapacitorPlugin(name = "RuStoreUpdate")
public class RuStoreUpdatePlugin extends Plugin {
    private static final String TAG = "RuStoreUpdate";

    /**
     * Set only in load from the package name check and reset on destroy; while it is false,
     * updateManager stays null.
     */
    private boolean storeBuild;
    private UpdateManager updateManager;
    /**
     * Last successful check result, volatile because it is set by the check callback and read and
     * cleared by later plugin calls. Starting an update clears it, so each check permits one
     * start.
     */
    private volatile AppUpdateInfo cachedUpdateInfo;
    /**
     * Created once per plugin instance so that registerListener and unregisterListener receive the
     * same object.
     */
    private final InstallStateListener installStateListener = new InstallStateListenerDelegate(this);

    @Override
    public void load() {
        super.load();
        // Prefers the activity as the context and falls back to the plugin context when no
        // activity is attached.
        Context context = getActivity() != null ? getActivity() : getContext();
        String packageName = context.getPackageName();

        // Only this exact package name enables the SDK; any other application id leaves storeBuild
        // false, and every update method then short-circuits.
        storeBuild = "online.norvador.app".equals(packageName);
        if (!storeBuild) {
            Log.i(TAG, "RuStore AppUpdate SDK skipped for non-store package " + packageName);
            return;
        }

        // The same store instance is given to both the manager and the receiver registered below.
        InstallStateStore installStateStore = new InstallStateStore();
        // Subscribe the update manager to install state changes
        UpdateManager initializedUpdateManager = new UpdateManager(context, installStateStore);

        // The action name is built from the package name, so only broadcasts carrying this app's
        // id match the filter.
        ContextCompat.registerReceiver(context, new InstallStateReceiver(installStateStore),
                new IntentFilter("rustore_app_downloading_state_" + context.getPackageName()), ContextCompat.RECEIVER_EXPORTED);

        // The field is assigned only after the receiver is registered, so if an earlier step
        // throws, ensureManager keeps rejecting calls.
        updateManager = initializedUpdateManager;
        initializedUpdateManager.registerListener(installStateListener);
        Log.i(TAG, "RuStore AppUpdate SDK initialized");
    }

    @Override
    public void handleOnDestroy() {
        // Unregistering may throw; the failure is only logged, and the finally block still clears
        // all state and runs the superclass handler.
        try {
            UpdateManager manager = updateManager;
            if (manager != null) {
                manager.unregisterListener(installStateListener);
            }
        } catch (Exception exception) {
            Log.w(TAG, "Unable to unregister RuStore update listener", exception);
        } finally {
            updateManager = null;
            cachedUpdateInfo = null;
            storeBuild = false;
            super.handleOnDestroy();
        }
    }

    @PluginMethod
    public void checkForUpdate(PluginCall call) {
        // Non-store builds resolve rather than reject, so the web layer reads available=false with
        // reason non-store-build.
        if (!storeBuild) {
            JSObject result = new JSObject();
            result.put("available", false);
            result.put("reason", "non-store-build");
            call.resolve(result);
            return;
        }
        if (!ensureManager(call)) {
            return;
        }

        // Success and failure listeners are attached in separate calls, each passing null for the
        // other side.
        TaskHandle task = updateManager.getAppUpdateInfo();
        task.addListeners(new RuStoreUpdateCallback(this, call, 1), null);
        task.addListeners(null, new RuStoreUpdateCallback(this, call, 2));
    }

    @PluginMethod
    public void startFlexibleUpdate(PluginCall call) {
        // Flexible and immediate starts differ only in the update type placed in AppUpdateOptions:
        // 0 here, 1 for immediate.
        startUpdate(call, 0);
    }

    @PluginMethod
    public void startImmediateUpdate(PluginCall call) {
        startUpdate(call, 1);
    }

    @PluginMethod
    public void completeFlexibleUpdate(PluginCall call) {
        // Unlike checkForUpdate, this rejects non-store builds through ensureManager's disabled
        // message.
        if (!ensureManager(call)) {
            return;
        }

        // The options exist only to carry the update type, so the completion call uses type 0.
        AppUpdateOptions options = new AppUpdateOptions.Builder().appUpdateType(0).build();
        TaskHandle task = updateManager.completeUpdate(options);
        task.addListeners(new RuStoreUpdateCallback(this, call, 4), null);
        task.addListeners(null, new RuStoreUpdateCallback(this, call, 0));
    }

    private void startUpdate(PluginCall call, int appUpdateType) {
        if (!ensureManager(call)) {
            return;
        }
        // The activity is checked before the cache is read, so a missing activity does not consume
        // the cached info.
        if (getActivity() == null) {
            call.reject("RuStore update activity is unavailable", null, null, null);
            return;
        }

        AppUpdateInfo appUpdateInfo = cachedUpdateInfo;
        if (appUpdateInfo == null) {
            call.reject("Call checkForUpdate before starting the RuStore update", null, null, null);
            return;
        }
        // Only availability values 2 and 3 pass; any other value rejects the call and leaves the
        // cached info in place.
        if (appUpdateInfo.getUpdateAvailability() != 2 && appUpdateInfo.getUpdateAvailability() != 3) {
            call.reject("RuStore update is not available", null, null, null);
            return;
        }

        AppUpdateOptions appUpdateOptions = new AppUpdateOptions.Builder()
                .appUpdateType(appUpdateType)
                .build();

        // An update info object can only be used once
        cachedUpdateInfo = null;
        // The cache is cleared before posting, so a second start made before a new check is
        // rejected at the null check above.
        getActivity().runOnUiThread(new DispatchRunnable(this, appUpdateInfo, appUpdateOptions, call, 9));
    }

    /**
     * Wraps throwables that are not Exceptions, such as an Error, because the reject overload used
     * here takes an Exception.
     */
    private Exception asException(Throwable throwable) {
        if (throwable instanceof Exception) {
            return (Exception) throwable;
        }
        return new Exception(throwable);
    }

    /**
     * Flattens an install state into the event payload; downloaded is derived and is true only
     * when the install status equals 1.
     */
    private JSObject installStateToJs(InstallState installState) {
        JSObject result = new JSObject();
        result.put("installStatus", installState.getInstallStatus());
        result.put("packageName", installState.getPackageName());
        result.put("bytesDownloaded", installState.getBytesDownloaded());
        result.put("totalBytesToDownload", installState.getTotalBytesToDownload());
        result.put("installErrorCode", installState.getInstallErrorCode());
        result.put("downloaded", installState.getInstallStatus() == 1);
        return result;
    }

    /**
     * Guards every SDK call: it returns true only when load created the manager. Otherwise it
     * rejects, and storeBuild picks the message, so a store build with no manager is told apart
     * from a non-store or destroyed plugin.
     */
    private boolean ensureManager(PluginCall call) {
        if (updateManager != null) {
            return true;
        }
        String message = storeBuild
                ? "RuStore update manager is unavailable"
                : "RuStore updates are disabled for non-store builds";
        call.reject(message, null, null, null);
        return false;
    }

    private void checkForUpdateSucceeded(PluginCall call, AppUpdateInfo appUpdateInfo) {
        // Caching here is what lets startUpdate proceed; a failed check leaves any earlier cached
        // info untouched.
        cachedUpdateInfo = appUpdateInfo;
        call.resolve(updateInfoToJs(appUpdateInfo));
    }

    private void checkForUpdateFailed(PluginCall call, Throwable error) {
        Log.w(TAG, "RuStore update check failed", error);
        call.reject("RuStore update check failed", null, asException(error), null);
    }

    private JSObject updateInfoToJs(AppUpdateInfo appUpdateInfo) {
        JSObject result = new JSObject();
        // available is true only for availability 2. The raw value is sent as well, and
        // startUpdate also accepts 3.
        result.put("available", appUpdateInfo.getUpdateAvailability() == 2);
        result.put("updateAvailability", appUpdateInfo.getUpdateAvailability());
        result.put("installStatus", appUpdateInfo.getInstallStatus());
        result.put("versionName", appUpdateInfo.getAvailableVersionName());
        result.put("versionCode", appUpdateInfo.getAvailableVersionCode());
        result.put("priority", appUpdateInfo.getUpdatePriority());
        result.put("fileSize", appUpdateInfo.getFileSize());
        result.put("whatsNew", appUpdateInfo.getWhatsNew());
        // Types 0 and 1 match the values the flexible and immediate start methods pass to
        // AppUpdateOptions.
        result.put("flexibleAllowed", appUpdateInfo.isUpdateTypeAllowed(0));
        result.put("immediateAllowed", appUpdateInfo.isUpdateTypeAllowed(1));
        result.put("silentAllowed", appUpdateInfo.isUpdateTypeAllowed(2));
        return result;
    }

    private void onInstallStateChanged(InstallState installState) {
        // The final true asks Capacitor to keep the event until a listener consumes it, so state
        // changes that arrive before JavaScript subscribes are still delivered.
        notifyListeners("installStateChanged", installStateToJs(installState), true);
        Log.i(TAG, "RuStore install state=" + installState.getInstallStatus());
    }

    private void startUpdateFailed(PluginCall call, Throwable error) {
        Log.w(TAG, "RuStore update flow failed", error);
        call.reject("RuStore update flow failed", null, asException(error), null);
    }

    /**
     * These static bridges let the callback objects reach private handlers through a plugin
     * reference.
     */
    public static void onCheckForUpdateSuccess(RuStoreUpdatePlugin plugin, PluginCall call, AppUpdateInfo appUpdateInfo) {
        plugin.checkForUpdateSucceeded(call, appUpdateInfo);
    }

    public static void onCheckForUpdateFailure(RuStoreUpdatePlugin plugin, PluginCall call, Throwable error) {
        plugin.checkForUpdateFailed(call, error);
    }

    public static void onStartUpdateReady(RuStoreUpdatePlugin plugin, AppUpdateInfo appUpdateInfo, AppUpdateOptions appUpdateOptions, PluginCall call) {
        plugin.runStartUpdate(appUpdateInfo, appUpdateOptions, call);
    }

    private void runStartUpdate(AppUpdateInfo appUpdateInfo, AppUpdateOptions appUpdateOptions, PluginCall call) {
        TaskHandle task;
        // Rechecks the info on the UI thread. Availability other than 2, including 3, which
        // startUpdate allowed, and info already marked used both produce a SharedCallbacks task
        // instead of calling the SDK. The same two listeners are attached in every branch.
        if (appUpdateInfo.getUpdateAvailability() != 2) {
            SharedCallbacks notAvailable = new SharedCallbacks(1, 7);
            task = new TaskHandle(notAvailable);
        } else if (appUpdateInfo.isUsed$sdk_public_appupdate_release()) {
            SharedCallbacks alreadyUsed = new SharedCallbacks(1, 8);
            task = new TaskHandle(alreadyUsed);
        } else {
            task = updateManager.startUpdateFlow(appUpdateInfo, appUpdateOptions);
        }

        task.addListeners(new RuStoreUpdateCallback(this, call, 5), null);
        task.addListeners(null, new RuStoreUpdateCallback(this, call, 3));
    }

    /**
     * resultCode passes the start flow's Integer through unchanged, while success is always true
     * on this path.
     */
    private static void resolveStartUpdateResult(PluginCall call, Integer result) {
        JSObject resolved = new JSObject();
        resolved.put("success", true);
        resolved.put("resultCode", result);
        call.resolve(resolved);
    }

    public static void onStartUpdateSuccess(PluginCall call, Integer result) {
        resolveStartUpdateResult(call, result);
    }

    public static void onStartUpdateFailure(RuStoreUpdatePlugin plugin, PluginCall call, Throwable error) {
        plugin.startUpdateFailed(call, error);
    }

    /**
     * Logs the failure, then rejects with the cause wrapped by asException, like the other failure
     * paths.
     */
    private void completeFlexibleUpdateFailed(PluginCall call, Throwable error) {
        Log.w(TAG, "RuStore update installation failed", error);
        call.reject("RuStore update installation failed", null, asException(error), null);
    }

    public static void onInstallStateUpdate(RuStoreUpdatePlugin plugin, InstallState installState) {
        plugin.onInstallStateChanged(installState);
    }

    /**
     * The Unit result carries no data, so only success is reported.
     */
    private static void completeFlexibleUpdateSucceeded(PluginCall call, Unit result) {
        JSObject resolved = new JSObject();
        resolved.put("success", true);
        call.resolve(resolved);
    }

    public static void onCompleteFlexibleUpdateSuccess(PluginCall call, Unit result) {
        completeFlexibleUpdateSucceeded(call, result);
    }

    public static void onCompleteFlexibleUpdateFailure(RuStoreUpdatePlugin plugin, PluginCall call, Throwable error) {
        plugin.completeFlexibleUpdateFailed(call, error);
    }
}
