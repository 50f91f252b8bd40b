package online.norvador.app.plugins;

import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import app.work.DispatchRunnable;
import binding.SubscriptionBinding;
import bridge.ScopedRegistry;
import bridge.TaskBridge;
import collections.CollectionUtils;
import collections.SimpleList;
import compat.ReceiverCompat;
import components.SharedComponents;
import core.EmptyResult;
import core.LazyValue;
import dispatch.DispatchLock;
import dispatch.DispatcherRegistry;
import dispatch.FlowStart;
import dispatch.TaskDispatcher;
import flow.FlowNode;
import flow.FlowOption;
import handles.TaskHandle;
import holder.ObjectHolder;
import jobfactory.SubscriptionFactory;
import jobs.Subscription;
import launch.TaskLauncher;
import listener.InstallStateListener;
import manager.UpdateManager;
import scope.JobScope;
import sending.SendCall;
import startup.StartupCall;
import startupresult.StartupCallbacks;
import store.ListenerStore;
import taskops.TaskOps;
import tasks.CallableTask;
import tasks.ChainedTask;
import tasks.TaskSource;
import tasks.WrappedTask;
import update.AnalyticsEvent;
import update.ClientCalls;
import update.EventSendCall;
import update.EventSender;
import update.InfoCalls;
import app.update.InstallStateReceiver;
import app.update.InstallStateStore;
import update.ReporterProvider;
import update.SenderCalls;
import update.ServiceClientFactory;
import app.update.SharedCallbacks;
import update.TypedCalls;
import update.UpdateEventReporter;
import update.UpdateServiceClient;

import ru.rustore.sdk.appupdate.model.AppUpdateInfo;
import ru.rustore.sdk.appupdate.model.AppUpdateOptions;
import ru.rustore.sdk.appupdate.model.InstallState;

/**
 * Capacitor exposes this plugin to JS as "RuStoreUpdate". Update support is active only for the
 * exact store package; every other build answers with a "disabled" result or a rejection.
 */
@CapacitorPlugin(name = "RuStoreUpdate")
public class RuStoreUpdatePlugin extends Plugin {
    private static final String TAG = "RuStoreUpdate";

    private boolean storeBuild;
    private UpdateManager updateManager;
    /**
     * Written by the check-for-update success path and read by startUpdate, possibly on different
     * threads, hence volatile. It is cleared after one start attempt.
     */
    private volatile AppUpdateInfo cachedUpdateInfo;
    private final InstallStateListener installStateListener = new InstallStateListenerDelegate(this);

    @Override
    public void load() {
        super.load();
        // Prefers the Activity as context and falls back to the plugin context when no Activity is
        // attached.
        Context context = getActivity() != null ? getActivity() : getContext();
        String packageName = context.getPackageName();

        // This is an exact match, so any package name with a suffix counts as non-store. For those
        // builds updateManager stays null and ensureManager rejects every call.
        storeBuild = "online.norvador.app".equals(packageName);
        if (!storeBuild) {
            Log.i(TAG, "RuStore AppUpdate SDK skipped for non-store package " + packageName);
            return;
        }

        StartupCall startupCall = new StartupCall(context, 1);
        CallableTask startupTask = new CallableTask(startupCall);
        LazyValue backgroundLazy = DispatcherRegistry.backgroundLazy;
        TaskLauncher.launch(TaskOps.runOn(startupTask, DispatcherRegistry.background()), StartupCallbacks.DEFAULT);

        // The holder serves as the update manager. Its slots are read back by cast elsewhere:
        // first is the lazy service client, second is the listener set, third is the event
        // reporter, and fourth gets the last start options. Reordering them breaks those casts.
        ObjectHolder initializedUpdateManager = new ObjectHolder();
        ServiceClientFactory clientFactory = new ServiceClientFactory(context);
        initializedUpdateManager.first = new LazyValue(clientFactory);
        initializedUpdateManager.second = new CopyOnWriteArraySet<>();
        InstallStateStore installStateStore = new InstallStateStore();

        SharedComponents components;
        // Check-and-create under one lock, so a single SharedComponents instance is shared across
        // plugin loads in the process.
        synchronized (ReporterProvider.class) {
            components = SharedComponents.instance;
            if (components == null) {
                components = new SharedComponents(context, 3);
                SharedComponents.instance = components;
            }
        }
        UpdateEventReporter reporter = (UpdateEventReporter) ((LazyValue) components.reporterLazy).get();
        initializedUpdateManager.third = reporter;

        // Report SDK info in the background
        AnalyticsEvent sdkInfoEvent = new AnalyticsEvent("sdkInfo", (Map) reporter.sdkInfo.get());
        EventSender sender = reporter.sender;
        SendCall sendCall = new SendCall(1, sender, sdkInfoEvent);
        CallableTask sendTask = new CallableTask(sendCall);
        SenderCalls senderCalls = new SenderCalls(1, sender);
        ChainedTask sendChain = new ChainedTask(sendTask, senderCalls);
        LazyValue sendBackgroundLazy = DispatcherRegistry.backgroundLazy;
        ChainedTask scheduledSend = TaskOps.runOn(sendChain, DispatcherRegistry.background());
        SharedCallbacks sdkInfoResult = SharedCallbacks.SDK_INFO_RESULT;
        TaskLauncher.launch(new ChainedTask(scheduledSend, sdkInfoResult), SharedCallbacks.AFTER_SDK_INFO);

        // Subscribe the update manager to install state changes
        ListenerStore listeners = installStateStore.listeners;
        JobScope registryScope = new JobScope();
        ObjectHolder registry = (ObjectHolder) ((TaskHandle) listeners.handle).registry;
        ScopedRegistry scopedRegistry = new ScopedRegistry(registry, registryScope, false);
        // Taking and releasing the lock waits out any thread currently holding it before the
        // default dispatcher is read.
        synchronized (DispatchLock.LOCK) {}
        TaskDispatcher dispatcher = (TaskDispatcher) DispatcherRegistry.defaultLazy.get();
        JobScope flowScope = new JobScope();
        SenderCalls stateForwarder = new SenderCalls(2, initializedUpdateManager);
        FlowStart flowStart = FlowStart.INSTANCE;
        FlowOption flowOption = FlowOption.INSTANCE;
        FlowNode sourceNode = new FlowNode(flowStart, flowOption, stateForwarder);
        Subscription upstream = SubscriptionFactory.create(flowScope, sourceNode, dispatcher);
        FlowNode boundNode = new FlowNode(sourceNode, upstream);
        SubscriptionBinding binding = new SubscriptionBinding((ObjectHolder) scopedRegistry.registry);
        boundNode.attach(binding);
        ObjectHolder bindingRegistry = (ObjectHolder) scopedRegistry.registry;
        Subscription subscription;
        // Replaying pending items and registering the subscription happen under the registry lock.
        // That way the snapshot and the set change are seen together by anyone else synchronizing
        // on it.
        synchronized (bindingRegistry.first) {
            subscription = SubscriptionFactory.create((JobScope) scopedRegistry.scope, boundNode, null);
            Iterable pending = CollectionUtils.toList((SimpleList) bindingRegistry.second);
            synchronized (subscription.lock) {
                for (Object item : pending) {
                    subscription.deliver(item);
                }
            }
            ((CopyOnWriteArraySet) bindingRegistry.third).add(subscription);
        }
        AtomicReference current = binding.current;
        // Stores this subscription only if the slot is empty. The loop retries while a CAS fails
        // yet the slot still reads null, and stops once another subscription occupies it.
        while (!current.compareAndSet(null, subscription) && current.get() == null) {}
        // If the binding was closed meanwhile, whatever subscription it holds is cancelled and
        // dropped from the registry set.
        if (binding.closed.get()) {
            Subscription previous = (Subscription) binding.current.getAndSet(null);
            if (previous != null) {
                previous.cancel();
                ((CopyOnWriteArraySet) binding.registry.third).remove(previous);
            }
        }
        subscription.start();

        // The action embeds the package name, so only state broadcasts for this app's package
        // reach the receiver.
        ReceiverCompat.registerReceiver(context, new InstallStateReceiver(installStateStore),
                new IntentFilter("rustore_app_downloading_state_" + context.getPackageName()), 2);

        // The manager is published only after wiring finishes. If load throws earlier,
        // updateManager stays null and calls are rejected as unavailable.
        updateManager = initializedUpdateManager;
        ((CopyOnWriteArraySet) initializedUpdateManager.second).add(installStateListener);
        Log.i(TAG, "RuStore AppUpdate SDK initialized");
    }

    @Override
    public void handleOnDestroy() {
        try {
            // Copied to a local because another thread can null the field.
            UpdateManager manager = updateManager;
            if (manager != null) {
                ObjectHolder holder = (ObjectHolder) manager;
                ((CopyOnWriteArraySet) holder.second).remove(installStateListener);
            }
        } catch (Exception exception) {
            Log.w(TAG, "Unable to unregister RuStore update listener", exception);
        } finally {
            // These resets run even if listener removal fails. Afterwards storeBuild is false, so
            // checkForUpdate resolves as non-store and other methods reject with the non-store
            // message.
            updateManager = null;
            cachedUpdateInfo = null;
            storeBuild = false;
            super.handleOnDestroy();
        }
    }

    @PluginMethod
    public void checkForUpdate(PluginCall call) {
        // Non-store builds get a normal result instead of a rejection, so JS can call this
        // unconditionally.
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

        UpdateServiceClient client = (UpdateServiceClient) ((LazyValue) ((ObjectHolder) updateManager).first).get();
        WrappedTask infoTask = client.call(new ClientCalls(client, 0));
        LazyValue backgroundLazy = DispatcherRegistry.backgroundLazy;
        // The service query runs on the background dispatcher. Success and failure listeners are
        // attached in separate calls, each passing null for the other side.
        TaskHandle task = TaskBridge.wrap(TaskOps.runOn(infoTask, DispatcherRegistry.background()));
        task.addListeners(new RuStoreUpdateCallback(this, call, 1), null);
        task.addListeners(null, new RuStoreUpdateCallback(this, call, 2));
    }

    @PluginMethod
    public void startFlexibleUpdate(PluginCall call) {
        startUpdate(call, 0);
    }

    @PluginMethod
    public void startImmediateUpdate(PluginCall call) {
        startUpdate(call, 1);
    }

    @PluginMethod
    public void completeFlexibleUpdate(PluginCall call) {
        if (!ensureManager(call)) {
            return;
        }

        // The options exist only to read the update type back, so the completion call and the
        // event both use type 0.
        AppUpdateOptions options = new AppUpdateOptions.Builder().appUpdateType(0).build();
        ObjectHolder manager = (ObjectHolder) updateManager;
        int appUpdateType = options.getAppUpdateType();
        UpdateEventReporter reporter = (UpdateEventReporter) manager.third;
        AnalyticsEvent event = new AnalyticsEvent("updateStart.update", reporter.eventParams(appUpdateType));
        EventSendCall sendCall = new EventSendCall(reporter, event, 0);
        CallableTask sendTask = new CallableTask(sendCall);
        LazyValue backgroundLazy = DispatcherRegistry.backgroundLazy;
        // The analytics event is launched on its own; completion does not wait for it or depend on
        // it.
        TaskLauncher.launch(TaskOps.runOn(sendTask, DispatcherRegistry.background()), SharedCallbacks.AFTER_UPDATE_EVENT);

        UpdateServiceClient client = (UpdateServiceClient) ((LazyValue) manager.first).get();
        WrappedTask connectTask = client.call(new ClientCalls(client, 1));
        TypedCalls completeCall = new TypedCalls(client, appUpdateType, 2);
        // Connect runs first and completion is chained after it, both on the background
        // dispatcher.
        TaskHandle task = TaskBridge.wrap(TaskOps.runOn(new ChainedTask(connectTask, completeCall), DispatcherRegistry.background()));
        task.addListeners(new com.capacitorjs.plugins.camera.e_2(call, 1), null);
        task.addListeners(null, new RuStoreUpdateCallback(this, call, 0));
    }

    private void startUpdate(PluginCall call, int appUpdateType) {
        if (!ensureManager(call)) {
            return;
        }
        if (getActivity() == null) {
            call.reject("RuStore update activity is unavailable", null, null, null);
            return;
        }

        // Read once into a local so the checks and the dispatch all use the same object, even if a
        // concurrent check replaces the field.
        AppUpdateInfo appUpdateInfo = cachedUpdateInfo;
        if (appUpdateInfo == null) {
            call.reject("Call checkForUpdate before starting the RuStore update", null, null, null);
            return;
        }
        // Availability 2 or 3 passes here, but runStartUpdate only starts the flow for 2 and
        // reports every other value as not available.
        if (appUpdateInfo.getUpdateAvailability() != 2 && appUpdateInfo.getUpdateAvailability() != 3) {
            call.reject("RuStore update is not available", null, null, null);
            return;
        }

        AppUpdateOptions appUpdateOptions = new AppUpdateOptions.Builder()
                .appUpdateType(appUpdateType)
                .build();

        // An update info object can only be used once
        cachedUpdateInfo = null;
        getActivity().runOnUiThread(new DispatchRunnable(this, appUpdateInfo, appUpdateOptions, call, 9));
    }

    /**
     * reject takes an Exception, so Errors and other Throwables are wrapped and kept as the cause.
     */
    private Exception asException(Throwable throwable) {
        if (throwable instanceof Exception) {
            return (Exception) throwable;
        }
        return new Exception(throwable);
    }

    private JSObject installStateToJs(InstallState installState) {
        JSObject result = new JSObject();
        result.put("installStatus", installState.getInstallStatus());
        result.put("packageName", installState.getPackageName());
        result.put("bytesDownloaded", installState.getBytesDownloaded());
        result.put("totalBytesToDownload", installState.getTotalBytesToDownload());
        result.put("installErrorCode", installState.getInstallErrorCode());
        // Derived from installStatus equal to 1, so JS can test a boolean instead of comparing
        // codes.
        result.put("downloaded", installState.getInstallStatus() == 1);
        return result;
    }

    private boolean ensureManager(PluginCall call) {
        if (updateManager != null) {
            return true;
        }
        // With storeBuild still true, a null manager means load never reached publishing it.
        String message = storeBuild
                ? "RuStore update manager is unavailable"
                : "RuStore updates are disabled for non-store builds";
        call.reject(message, null, null, null);
        return false;
    }

    private void checkForUpdateSucceeded(PluginCall call, AppUpdateInfo appUpdateInfo) {
        // Cached before resolving, so a start call issued from the JS resolution already sees this
        // info.
        cachedUpdateInfo = appUpdateInfo;
        call.resolve(updateInfoToJs(appUpdateInfo));
    }

    private void checkForUpdateFailed(PluginCall call, Throwable error) {
        Log.w(TAG, "RuStore update check failed", error);
        call.reject("RuStore update check failed", null, asException(error), null);
    }

    private JSObject updateInfoToJs(AppUpdateInfo appUpdateInfo) {
        JSObject result = new JSObject();
        // Only availability 2 counts as available here, matching the single value runStartUpdate
        // acts on.
        result.put("available", appUpdateInfo.getUpdateAvailability() == 2);
        result.put("updateAvailability", appUpdateInfo.getUpdateAvailability());
        result.put("installStatus", appUpdateInfo.getInstallStatus());
        result.put("versionName", appUpdateInfo.getAvailableVersionName());
        result.put("versionCode", appUpdateInfo.getAvailableVersionCode());
        result.put("priority", appUpdateInfo.getUpdatePriority());
        result.put("fileSize", appUpdateInfo.getFileSize());
        result.put("whatsNew", appUpdateInfo.getWhatsNew());
        // Type 0 is flexible and 1 is immediate, matching startFlexibleUpdate and
        // startImmediateUpdate; 2 is the silent type that runStartUpdate also accepts.
        result.put("flexibleAllowed", appUpdateInfo.isUpdateTypeAllowed(0));
        result.put("immediateAllowed", appUpdateInfo.isUpdateTypeAllowed(1));
        result.put("silentAllowed", appUpdateInfo.isUpdateTypeAllowed(2));
        return result;
    }

    private void onInstallStateChanged(InstallState installState) {
        // Passing true retains the event until a JS listener consumes it, so states arriving
        // before subscription are not lost.
        notifyListeners("installStateChanged", installStateToJs(installState), true);
        Log.i(TAG, "RuStore install state=" + installState.getInstallStatus());
    }

    private void startUpdateFailed(PluginCall call, Throwable th) {
        Log.w(TAG, "RuStore update flow failed", th);
        call.reject("RuStore update flow failed", null, asException(th), null);
    }

    /**
     * These public static entry points let code outside the class reach the private handlers
     * below.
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
        ObjectHolder manager = (ObjectHolder) updateManager;
        LazyValue clientLazy = (LazyValue) manager.first;
        UpdateEventReporter reporter = (UpdateEventReporter) manager.third;
        // The options are stored on the manager before any branch, including the failure paths.
        manager.fourth = appUpdateOptions;
        TaskSource startUpdateTask;
        if (appUpdateInfo.getUpdateAvailability() != 2) {
            reporter.reportFailure(appUpdateOptions.getAppUpdateType(), "update not available");
            SharedCallbacks notAvailable = new SharedCallbacks(1, 7);
            startUpdateTask = new CallableTask(notAvailable);
        } else if (appUpdateInfo.isUsed$sdk_public_appupdate_release()) {
            reporter.reportFailure(appUpdateOptions.getAppUpdateType(), "AppUpdateInfo object is already used. Call the method getAppUpdateInfo() again");
            SharedCallbacks alreadyUsed = new SharedCallbacks(1, 8);
            startUpdateTask = new CallableTask(alreadyUsed);
        } else {
            int requestType = appUpdateOptions.getAppUpdateType();
            AnalyticsEvent event = new AnalyticsEvent("updateStart.request", reporter.eventParams(requestType));
            EventSendCall sendCall = new EventSendCall(reporter, event, 3);
            CallableTask sendTask = new CallableTask(sendCall);
            LazyValue backgroundLazy = DispatcherRegistry.backgroundLazy;
            // The request event is sent fire-and-forget and does not gate the update start.
            TaskLauncher.launch(TaskOps.runOn(sendTask, DispatcherRegistry.background()), SharedCallbacks.AFTER_REQUEST_EVENT);
            int updateType = appUpdateOptions.getAppUpdateType();
            // Type 1 (immediate) runs without a connect step, type 2 goes through the silent path,
            // and any other type is handled as flexible with connect first.
            if (updateType != 1) {
                if (updateType != 2) {
                    UpdateServiceClient client = (UpdateServiceClient) clientLazy.get();
                    WrappedTask connectTask = client.call(new ClientCalls(client, 2));
                    InfoCalls flexibleCall = new InfoCalls(client, appUpdateInfo, 3);
                    startUpdateTask = TaskOps.runOn(new ChainedTask(connectTask, flexibleCall), DispatcherRegistry.background());
                } else {
                    UpdateServiceClient client = (UpdateServiceClient) clientLazy.get();
                    ChainedTask silentTask = TaskOps.runOn(client.call(new InfoCalls(client, appUpdateInfo, 2)), DispatcherRegistry.background());
                    startUpdateTask = new WrappedTask(silentTask, 0);
                }
            } else {
                UpdateServiceClient client = (UpdateServiceClient) clientLazy.get();
                InfoCalls immediateCall = new InfoCalls(client, appUpdateInfo, 1);
                startUpdateTask = TaskOps.runOn(new CallableTask(immediateCall), DispatcherRegistry.background());
            }
        }

        // Every branch, including the failure ones, completes through this handle, so the JS call
        // always settles through its listeners.
        TaskHandle task = TaskBridge.wrap(startUpdateTask);
        task.addListeners(new com.capacitorjs.plugins.camera.e_2(call, 2), null);
        task.addListeners(null, new RuStoreUpdateCallback(this, call, 3));
    }

    private static void resolveStartUpdateResult(PluginCall call, Integer result) {
        JSObject runnableResult = new JSObject();
        runnableResult.put("success", true);
        runnableResult.put("resultCode", result);
        call.resolve(runnableResult);
    }

    public static void onStartUpdateSuccess(PluginCall call, Integer result) {
        resolveStartUpdateResult(call, result);
    }

    public static void onStartUpdateFailure(RuStoreUpdatePlugin plugin, PluginCall call, Throwable th) {
        plugin.startUpdateFailed(call, th);
    }

    private void completeFlexibleUpdateFailed(PluginCall call, Throwable th) {
        Log.w(TAG, "RuStore update installation failed", th);
        call.reject("RuStore update installation failed", null, asException(th), null);
    }

    public static void onInstallStateUpdate(RuStoreUpdatePlugin plugin, InstallState installState) {
        plugin.onInstallStateChanged(installState);
    }

    /**
     * The empty result carries nothing, so JS gets only a success flag.
     */
    private static void completeFlexibleUpdateSucceeded(PluginCall call, EmptyResult result) {
        JSObject runnableResult = new JSObject();
        runnableResult.put("success", true);
        call.resolve(runnableResult);
    }

    public static void onCompleteFlexibleUpdateSuccess(PluginCall call, EmptyResult result) {
        completeFlexibleUpdateSucceeded(call, result);
    }

    public static void onCompleteFlexibleUpdateFailure(RuStoreUpdatePlugin plugin, PluginCall call, Throwable th) {
        plugin.completeFlexibleUpdateFailed(call, th);
    }
}
