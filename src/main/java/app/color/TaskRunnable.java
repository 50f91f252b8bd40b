/*
 * Packs many small deferred actions into one Runnable: the constructor stores an integer kind plus
 * a target and an argument object, and run() switches on kind, casts both objects to the types
 * that branch expects and performs one action. Callers must pair each kind with matching target
 * and argument types, because a mismatch fails only inside run() with a ClassCastException.
 * Branches cover WorkManager listener and stop callbacks, sequential-executor chaining,
 * update-bundle caching, call accept and decline HTTP notifications, plugin-call completion and a
 * one-shot provider hand-off. Any kind without its own case label goes to the default
 * lazy-provider branch.
 */
package app.color;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch run() takes; any value outside the labelled cases reaches the default
     * branch, which expects a lazy provider as target.
     */
    public final int kind;
    /**
     * Receiver of the action; its runtime type must match the cast in the branch chosen by kind.
     */
    public final Object target;
    /**
     * Second input whose expected type also depends on kind; case 1 never reads it.
     */
    public final Object argument;

    public TaskRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each case returns or throws, so no branch falls through into the next one.
        switch (this.kind) {
            case 0:
                ((androidx.core.content.res.ResourcesCompat.FontCallback) this.target).onFontRetrieved((android.graphics.Typeface) this.argument);
                return;
            case 1:
                android.view.ViewGroup container = (android.view.ViewGroup) this.target;
                container.endViewTransition(null);
                throw null;
            case 2:
                app.work.ExecutionProcessor processor = (app.work.ExecutionProcessor) this.target;
                androidx.work.impl.model.WorkGenerationalId workKey = (androidx.work.impl.model.WorkGenerationalId) this.argument;
                // Listeners are walked while holding the processor's lock, so code that changes
                // the list under the same lock cannot do so mid-iteration; each is told the work
                // ran and needs no reschedule.
                synchronized (processor.lock) {
                    java.util.Iterator listenerIterator = processor.executionListeners.iterator();
                    while (listenerIterator.hasNext()) {
                        ((androidx.work.impl.ExecutionListener) listenerIterator.next()).onExecuted(workKey, false);
                    }
                }
                return;
            case 3:
                ui.AttachTask attachTask = (ui.AttachTask) this.target;
                view.HostView hostView = (view.HostView) this.argument;
                // The attach work is not run here; a new task wrapping the host view and this
                // attach task is handed to the attach task's own executor.
                attachTask.executor.execute(new view.HostViewTask(hostView, attachTask));
                return;
            case 4:
                scheduling.StopTask stopTask = (scheduling.StopTask) this.target;
                androidx.work.impl.StartStopToken startToken = (androidx.work.impl.StartStopToken) this.argument;
                // Stops the work tied to the start token and records WorkInfo's timeout stop
                // reason.
                stopTask.launcher.stopWork(startToken, androidx.work.WorkInfo.STOP_REASON_TIMEOUT);
                return;
            case 5:
                // Cases 5 to 8 only cast their objects and forward them to static helpers of the
                // updater plugin.
                ee.talteza.capacitor_updater.CapacitorUpdaterPlugin.v((java.lang.Number) this.target, (java.lang.Runnable) this.argument);
                return;
            case 6:
                ee.talteza.capacitor_updater.CapacitorUpdaterPlugin.p((ee.talteza.capacitor_updater.CapacitorUpdaterPlugin) this.target, (java.lang.String) this.argument);
                return;
            case 7:
                ee.talteza.capacitor_updater.CapacitorUpdaterPlugin.j((ee.talteza.capacitor_updater.CapacitorUpdaterPlugin) this.target, (java.net.URL) this.argument);
                return;
            case 8:
                ee.talteza.capacitor_updater.m_2 updateTask = (ee.talteza.capacitor_updater.m_2) this.target;
                ee.talteza.capacitor_updater.b_2 bundle = (ee.talteza.capacitor_updater.b_2) this.argument;
                ee.talteza.capacitor_updater.CapacitorUpdaterPlugin.M(updateTask.C, bundle);
                return;
            case 9:
                // Copies the bundle's files into the download cache, keyed by checksum, so later delta updates can reuse them.
                ee.talteza.capacitor_updater.t_2 updater = (ee.talteza.capacitor_updater.t_2) this.target;
                java.lang.String bundleId = (java.lang.String) this.argument;
                ee.talteza.capacitor_updater.d0_2 logger = updater.a_3;
                // Without an activity there is no cache directory to write to, so the step is
                // skipped and only logged.
                if (updater.f == null) {
                    logger.a("Skip delta cache population: activity is null");
                } else {
                    java.io.File bundleDir = updater.p(bundleId);
                    if (!bundleDir.exists()) {
                        logger.a("Skip delta cache population: bundle dir missing");
                    } else {
                        java.io.File cacheDir = new java.io.File(updater.f.getCacheDir(), "capgo_downloads");
                        // A plain file sitting on the cache path ends the step; otherwise the
                        // directory is created on demand, and a failed mkdirs also ends it.
                        if (cacheDir.exists() && !cacheDir.isDirectory()) {
                            logger.a("Skip delta cache population: cache dir is not a directory");
                        } else if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                            logger.a("Skip delta cache population: failed to create cache dir");
                        } else {
                            java.util.ArrayList bundleFiles = new java.util.ArrayList<>();
                            updater.f(bundleDir, bundleFiles);
                            for (java.lang.Object entry : bundleFiles) {
                                java.io.File source = (java.io.File) entry;
                                java.lang.String checksum = ee.talteza.capacitor_updater.a0_2.a(source);
                                // An empty checksum gives no usable cache key, so that file is
                                // left out.
                                if (checksum.isEmpty()) {
                                    continue;
                                }
                                // Example: a file main.js with checksum abc123 is cached as
                                // abc123_main.js; an existing entry is never overwritten, so
                                // identical content under the same name is copied once.
                                java.io.File cached = new java.io.File(cacheDir, checksum + "_" + source.getName());
                                if (cached.exists()) {
                                    continue;
                                }
                                // A failed copy is logged and the loop moves on, so one bad file
                                // does not stop the remaining files.
                                try {
                                    ee.talteza.capacitor_updater.t_2.g(source, cached);
                                } catch (java.io.IOException copyError) {
                                    logger.a("Delta cache copy failed: " + source.getPath());
                                }
                            }
                        }
                    }
                }
                return;
            case 10:
                android.app.job.JobService jobService = (com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService) this.target;
                android.app.job.JobParameters params = (android.app.job.JobParameters) this.argument;
                // Reports the job as done with wantsReschedule false, so JobScheduler does not
                // retry it.
                jobService.jobFinished(params, false);
                return;
            case 11:
                app.worker.bridge.SequentialExecutor executor = (app.worker.bridge.SequentialExecutor) this.target;
                java.lang.Runnable runnable = (java.lang.Runnable) this.argument;
                // The finally makes the executor advance to its next queued item even when the
                // wrapped runnable throws, so one failing task cannot stall the sequence.
                try {
                    runnable.run();
                } finally {
                    executor.scheduleNext();
                }
                return;
            case 12:
                // The tracker's currentState is read again for each listener rather than captured
                // once before the loop.
                java.util.Iterator stateListenerIterator = ((java.util.List) this.target).iterator();
                trackers.StateTracker stateTracker = (trackers.StateTracker) this.argument;
                while (stateListenerIterator.hasNext()) {
                    ((androidx.work.impl.constraints.ConstraintListener) stateListenerIterator.next()).onConstraintChanged(stateTracker.currentState);
                }
                return;
            case 13:
                ((messaging.IntentHandler) this.target).handle((android.content.Intent) this.argument);
                return;
            case 14:
                messaging.CallableJob callableJob = (messaging.CallableJob) this.target;
                tasks.TaskSource taskSource = (tasks.TaskSource) this.argument;
                try {
                    // The callable's result completes the task source; any Exception it throws is
                    // set on the source's task instead, so the task ends in one of the two states.
                    taskSource.setResult(callableJob.call());
                    return;
                } catch (java.lang.Exception e) {
                    taskSource.task.setException(e);
                    return;
                }
            case 15:
                androidx.work.impl.WorkManagerImpl workRuntime = (androidx.work.impl.WorkManagerImpl) this.target;
                // The UUID is passed on in its string form, which is what the canceller is called
                // with.
                java.lang.String workId = ((java.util.UUID) this.argument).toString();
                app.worker.bridge.WorkCanceller.cancel(workRuntime, workId);
                return;
            case 16:
                // Same chaining as case 11, but here the runnable is the target and the executor
                // the argument; the object order must match the kind chosen.
                java.lang.Runnable command = (java.lang.Runnable) this.target;
                app.worker.bridge.SequentialExecutor commandExecutor = (app.worker.bridge.SequentialExecutor) this.argument;
                try {
                    command.run();
                    return;
                } finally {
                    commandExecutor.scheduleNext();
                }
            case 17:
                ((online.norvador.app.plugins.ActiveCallRegistry) this.target).finishProtection((java.lang.String) this.argument, "Active call protection timed out");
                return;
            case 18:
                android.app.Activity activity = (android.app.Activity) this.target;
                android.content.Context context = (android.content.Context) this.argument;
                // setCancelable(false) means back or an outside touch cannot dismiss the dialog,
                // so the user must press one of the two buttons; the listeners with codes 0 and 1
                // receive the context to act on that choice.
                new android.app.AlertDialog.Builder(activity).setTitle("Фоновая геолокация Road Assist").setMessage("Road Assist собирает и передаёт точные данные о местоположении (координаты GPS/ГЛОНАСС и время), чтобы показывать вас и помощников на карте, сопровождать активную заявку помощи и вести по маршруту. Геолокация работает в фоне, даже когда приложение закрыто или не используется. Для проверки точности и защиты от подмены Road Assist также передаёт параметры видимых Wi-Fi сетей (SSID/BSSID, уровень и частоту сигнала), сотовых вышек (идентификаторы и уровень сигнала) и модель устройства вместе с координатами. Данные не используются для рекламы. Вы можете отказаться: карта и остальные функции останутся доступны, но фоновое отслеживание будет выключено.").setCancelable(false).setPositiveButton("Продолжить и разрешить", new online.norvador.app.plugins.PrivacyDialogClickListener(0, context)).setNegativeButton("Не сейчас", new online.norvador.app.plugins.PrivacyDialogClickListener(1, context)).show();
                return;
            case 20:
                android.content.Context callContext = (android.content.Context) this.target;
                online.norvador.app.plugins.AcceptedCallPresentation acceptedCall = (online.norvador.app.plugins.AcceptedCallPresentation) this.argument;
                // compensate starts true and is cleared only when every check after the server
                // call still confirms this call; a 2xx accept with compensate still true is then
                // undone.
                boolean compensate = true;
                try {
                    java.lang.Object callLock = online.norvador.app.plugins.CallHelper.stateLock;
                    online.norvador.app.plugins.CallAlertState stateHolder = null;
                    // First check under stateLock: when no session is active or the accepted call
                    // is no longer the active one, the accept is dropped before any network
                    // traffic.
                    synchronized (callLock) {
                        boolean current = false;
                        if (online.norvador.app.plugins.CallHelper.isSessionActive(online.norvador.app.plugins.PushInstallationHelper.loadInstallationState(callContext))) {
                            stateHolder = online.norvador.app.plugins.CallAlertState.instance;
                            current = stateHolder.isActiveCall(acceptedCall.callId);
                        }
                        if (!current) {
                            android.util.Log.i("RoadAssistFCM", "⏭️ Stale server accept skipped");
                            return;
                        }
                    }
                    // The token comes from secure_storage first and falls back to CapacitorStorage
                    // when missing or empty; with neither, an error is logged and no request is
                    // sent.
                    android.content.SharedPreferences securePrefs = callContext.getSharedPreferences("secure_storage", android.content.Context.MODE_PRIVATE);
                    java.lang.String acceptToken = securePrefs.getString("auth_token", "");
                    if (acceptToken == null || acceptToken.isEmpty()) {
                        acceptToken = callContext.getSharedPreferences("CapacitorStorage", android.content.Context.MODE_PRIVATE).getString("auth_token", "");
                    }
                    if (acceptToken != null && !acceptToken.isEmpty()) {
                        java.net.URL acceptUrl = java.net.URI.create(online.norvador.app.plugins.ApiConfig.API_BASE_URL + "/calls/" + acceptedCall.callId + "/accept").toURL();
                        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) acceptUrl.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Authorization", "Bearer ".concat(acceptToken));
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setDoOutput(true);
                        // Connect and read each time out after 5000 ms; a timeout throws and ends
                        // in the catch below, which only logs.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        java.io.OutputStream outputStream = connection.getOutputStream();
                        outputStream.write("{}".getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        outputStream.close();
                        // getResponseCode sends the request and waits for the status, which later
                        // decides whether compensation runs.
                        int responseCode = connection.getResponseCode();
                        android.util.Log.i("RoadAssistFCM", "\uD83D\uDFE2 Server notified about call accept: " + responseCode);
                        // The accept is stale unless the call is still current after the server round trip.
                        synchronized (callLock) {
                            online.norvador.app.plugins.CallHandoffState handoffState = online.norvador.app.plugins.CallHelper.loadHandoffState(callContext);
                            // The handoff state must match this call id and generation and its
                            // status must differ from 4; together with an active session and
                            // active call this is the only way compensate is cleared.
                            boolean matchesHandoff = online.norvador.app.plugins.NorvaDorUtils.matchesSession(handoffState, acceptedCall.callId, acceptedCall.generation) && handoffState.status != 4;
                            if (online.norvador.app.plugins.CallHelper.isSessionActive(online.norvador.app.plugins.PushInstallationHelper.loadInstallationState(callContext)) && stateHolder.isActiveCall(acceptedCall.callId) && matchesHandoff) {
                                compensate = false;
                            }
                        }
                        // Example: the server answers 200, but meanwhile the call ended or a newer
                        // generation took over, so compensate stays true and endCall is sent with
                        // the same token to reverse the accept; a non-2xx reply is only logged.
                        if (responseCode >= 200 && responseCode < 300 && compensate) {
                            android.util.Log.i("RoadAssistFCM", "\uD83E\uDDF9 Stale native accept compensated: " + online.norvador.app.plugins.CallEndClient.endCall(acceptToken, acceptedCall.callId));
                            return;
                        }
                        return;
                    }
                    android.util.Log.e("RoadAssistFCM", "❌ No auth token for accept notification (checked secure_storage and CapacitorStorage)");
                    return;
                } catch (java.lang.Exception e) {
                    android.util.Log.e("RoadAssistFCM", "❌ Failed to notify server about call accept: " + e.getMessage());
                    return;
                }
            case 21:
                android.content.Context declineContext = (android.content.Context) this.target;
                java.lang.String callId = (java.lang.String) this.argument;
                try {
                    android.content.SharedPreferences prefs = declineContext.getSharedPreferences("secure_storage", android.content.Context.MODE_PRIVATE);
                    java.lang.String auth = prefs.getString("auth_token", "");
                    if (auth == null || auth.isEmpty()) {
                        auth = declineContext.getSharedPreferences("CapacitorStorage", android.content.Context.MODE_PRIVATE).getString("auth_token", "");
                    }
                    if (auth != null && !auth.isEmpty()) {
                        // Decline posts to the call's /end path with reason rejected in a JSON
                        // body; unlike accept it makes no state checks and only logs the status
                        // code.
                        java.net.URL declineUrl = java.net.URI.create(online.norvador.app.plugins.ApiConfig.API_BASE_URL + "/calls/" + callId + "/end").toURL();
                        java.net.HttpURLConnection declineConnection = (java.net.HttpURLConnection) declineUrl.openConnection();
                        declineConnection.setRequestMethod("POST");
                        declineConnection.setRequestProperty("Authorization", "Bearer ".concat(auth));
                        declineConnection.setRequestProperty("Content-Type", "application/json");
                        declineConnection.setDoOutput(true);
                        declineConnection.setConnectTimeout(5000);
                        declineConnection.setReadTimeout(5000);
                        org.json.JSONObject json = new org.json.JSONObject();
                        json.put("reason", "rejected");
                        java.io.OutputStream declineStream = declineConnection.getOutputStream();
                        declineStream.write(json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        declineStream.close();
                        android.util.Log.i("RoadAssistFCM", "\uD83D\uDD34 Server notified about call decline: " + declineConnection.getResponseCode());
                        return;
                    }
                    android.util.Log.e("RoadAssistFCM", "❌ No auth token for decline notification (checked secure_storage and CapacitorStorage)");
                    return;
                } catch (java.lang.Exception e) {
                    android.util.Log.e("RoadAssistFCM", "❌ Failed to notify server about call decline: " + e.getMessage());
                    return;
                }
            case 24:
                // Cases 24 to 26 only forward their casts to static helpers on the location and
                // voice plugins.
                online.norvador.app.plugins.SmartLocationPlugin.deliverToCallback((online.norvador.app.plugins.CallbackHolder) this.target, (java.lang.String) this.argument);
                return;
            case 25:
                online.norvador.app.plugins.SmartLocationPlugin.completeOnce((online.norvador.app.plugins.SmartLocationPlugin) this.target, (online.norvador.app.plugins.OnceResultCallback) this.argument);
                return;
            case 26:
                online.norvador.app.plugins.VoiceInputPlugin.stopIfListening((online.norvador.app.plugins.VoiceInputPlugin) this.target, (online.norvador.app.plugins.RecognitionCallback) this.argument);
                return;
            case 27:
                download.DownloadTask downloadTask = (download.DownloadTask) this.target;
                com.getcapacitor.JSObject ret = (com.getcapacitor.JSObject) this.argument;
                download.FilesystemPlugin filesystemPlugin = (download.FilesystemPlugin) downloadTask.plugin;
                // The saved path goes to the media scanner only with the legacy implementation and
                // DOCUMENTS or EXTERNAL_STORAGE as directory, so media apps can see the file; the
                // call is resolved with ret either way.
                if (filesystemPlugin.legacyImplementation != null && ("DOCUMENTS".equals((java.lang.String) downloadTask.directory) || "EXTERNAL_STORAGE".equals((java.lang.String) downloadTask.directory))) {
                    android.media.MediaScannerConnection.scanFile(filesystemPlugin.getContext(), new java.lang.String[]{ret.getString("path")}, null, null);
                }
                ((com.getcapacitor.PluginCall) downloadTask.call).resolve(ret);
                return;
            case 28:
                download.DownloadTask failedTask = (download.DownloadTask) this.target;
                java.lang.Exception exc = (java.lang.Exception) this.argument;
                ((com.getcapacitor.PluginCall) failedTask.call).reject(online.norvador.app.plugins.CallStatusCodes.concat2("Error downloading file: ", exc.getLocalizedMessage()), null, exc, null);
                return;
            default:
                components.LazyProvider lazyProvider = (components.LazyProvider) this.target;
                com.google.firebase.inject.Provider provider = (com.google.firebase.inject.Provider) this.argument;
                // A provider may be set only once: a delegate other than EMPTY means one was
                // already set, so a second call throws.
                if (lazyProvider.delegate != components.LazyProvider.EMPTY) {
                    throw new java.lang.IllegalStateException("provide() can be called only once.");
                }
                com.google.firebase.inject.Deferred.DeferredHandler handler;
                // Taking and clearing the handler and setting the delegate happen in one block
                // under the provider's monitor, so code that locks the same object sees both
                // fields change together.
                synchronized (lazyProvider) {
                    handler = lazyProvider.handler;
                    lazyProvider.handler = null;
                    lazyProvider.delegate = provider;
                }
                // getClass() on the taken handler throws NullPointerException when it was null;
                // otherwise it has no effect.
                handler.getClass();
                return;
        }
    }
}
