/*
 * A Runnable that carries one deferred job: the kind number picks the branch of run, and three
 * untyped Object slots carry that job's inputs, which the branch casts back to their real types. A
 * constructor fills the slots and whatever executor or handler receives the instance later calls
 * run. The branches cover completing a future with a task's result, finishing WorkManager work and
 * notifying its listeners, forwarding plugin and WebView calls, observing work info by tag, and
 * starting incoming-call ringing. Others schedule transport events, finish intent handling and
 * load emoji font metadata. run keeps nothing between calls; each branch reads only the fields and
 * the objects they point to.
 */
package app.dispatch;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.webkit.ValueCallback;

import androidx.arch.core.util.Function;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.emoji2.text.EmojiCompat;
import androidx.room.RoomSQLiteQuery;
import androidx.work.WorkerParameters;
import androidx.work.impl.ExecutionListener;
import androidx.work.impl.Processor;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkDatabase_Impl;
import androidx.work.impl.WorkerWrapper;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecKt;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import app.work.ExecutionProcessor;

import camera.CameraPlugin;

import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.EnhancedIntentService;

import ee.talteza.capacitor_updater.CapacitorUpdaterPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import online.norvador.app.IncomingCallActivity;
import online.norvador.app.R;
import online.norvador.app.plugins.AudioFocusListener;
import online.norvador.app.plugins.CallActionReceiver;
import online.norvador.app.plugins.CallHelper;
import online.norvador.app.plugins.CallRingingService;
import online.norvador.app.plugins.LocationDeliveryVaultPlugin;
import online.norvador.app.plugins.SmartLocationTask;
import online.norvador.app.plugins.NotificationSetup;
import online.norvador.app.plugins.PushInstallationHelper;
import online.norvador.app.plugins.NorvaDorUtils;
import online.norvador.app.plugins.ResultsCallback;
import online.norvador.app.plugins.SmartLocationPlugin;

/**
 * Every field except scheduleCallback is final and is set only by a constructor; run only reads
 * the fields.
 */
public final class TaskDispatcher implements Runnable {
    /**
     * Selects the branch in run: kinds 0 to 17 each have their own case, and any other value falls
     * to the default emoji-loading branch.
     */
    public final int kind;
    /**
     * The meaning of target, argument and extra depends on kind, and nothing checks them when the
     * object is built, so a value of the wrong type shows up only as a ClassCastException inside
     * run.
     */
    public final Object target;
    public final Object argument;
    public final Object extra;
    /** Kind 11 only: told the scheduling outcome, null on success or the failure. */
    private TransportScheduleCallback scheduleCallback;

    /**
     * Always kind 1. The task must also be a Kotlin Lambda, because otherwise the cast below fails
     * at construction.
     */
    public TaskDispatcher(AtomicBoolean cancelled, CallbackToFutureAdapter.Completer completer, Function0 task) {
        this.kind = 1;
        this.target = cancelled;
        this.argument = completer;
        this.extra = (Lambda) task;
    }

    /**
     * Kind 15. The plugin goes into argument and the flag into target, the reverse of the
     * parameter order; case 15 reads them in this same arrangement.
     */
    public TaskDispatcher(SmartLocationPlugin plugin, AtomicBoolean done, ResultsCallback callback) {
        this.kind = 15;
        this.argument = plugin;
        this.target = done;
        this.extra = callback;
    }

    /**
     * Kind 11. Case 11 reads the scheduler from target, the transport context from argument and
     * the event from extra. The callback hears how scheduling ended.
     */
    public TaskDispatcher(transport.EventScheduler scheduler, TransportContext transportContext, TransportScheduleCallback callback, EventInternal event) {
        this.kind = 11;
        this.target = scheduler;
        this.argument = transportContext;
        this.extra = event;
        // Only this constructor sets scheduleCallback, and case 11 calls it on its success path
        // and on each of its failure paths.
        this.scheduleCallback = callback;
    }

    /**
     * Used for every kind without a typed constructor: the caller must place each value in the
     * slot that the matching case casts from.
     */
    public TaskDispatcher(Object target, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public void run() {
        // Each case ends with return, so no case falls through into the next one.
        switch (this.kind) {
            case 0: {
                AtomicBoolean cancelled = (AtomicBoolean) this.target;
                CallbackToFutureAdapter.Completer completer = (CallbackToFutureAdapter.Completer) this.argument;
                Function0 task = (Function0) this.extra;
                // A set cancellation flag skips the task and leaves the completer untouched;
                // otherwise the task's return value, or any Throwable it raises, completes the
                // future.
                if (!cancelled.get()) {
                    try {
                        completer.set(task.invoke());
                    } catch (Throwable e) {
                        completer.setException(e);
                    }
                }
                return;
            }
            // Same flow as case 0; only the declared type of the stored task differs, which the
            // typed kind-1 constructor produces.
            case 1: {
                AtomicBoolean cancelled = (AtomicBoolean) this.target;
                CallbackToFutureAdapter.Completer completer = (CallbackToFutureAdapter.Completer) this.argument;
                Lambda callable = (Lambda) this.extra;
                if (!cancelled.get()) {
                    try {
                        // The field is declared as a Lambda, but here it must also be a Function0.
                        completer.set(((Function0) callable).invoke());
                    } catch (Throwable e) {
                        completer.setException(e);
                    }
                }
                return;
            }
            case 2: {
                ExecutionProcessor processor = (ExecutionProcessor) this.target;
                futures.DelegatingFuture future = (futures.DelegatingFuture) this.argument;
                WorkerWrapper wrapper = (WorkerWrapper) this.extra;
                // Starts at true, so a worker whose future threw or was interrupted is reported as
                // needing a reschedule.
                boolean reschedule = true;
                try {
                    // Example: a future that completed with false gives reschedule = false, while
                    // one that failed with ExecutionException leaves it at true.
                    reschedule = (Boolean) future.delegate.get();
                } catch (InterruptedException | ExecutionException e) {
                    // the default of rescheduling is kept
                }
                // Removal, logging and listener calls all happen under processor.lock, so listeners
                // run while that lock is held.
                synchronized (processor.lock) {
                    WorkGenerationalId generationalId = WorkSpecKt.generationalId(wrapper.getWorkSpec());
                    String workSpecId = generationalId.getWorkSpecId();
                    // The identity check removes the entry only while it still maps to this
                    // wrapper, so a newer wrapper registered under the same id stays in place.
                    if (processor.getWorkerWrapperUnsafe(workSpecId) == wrapper) {
                        processor.cleanUpWorkerUnsafe(workSpecId);
                    }
                    androidx.work.Logger.get().debug(ExecutionProcessor.TAG, ExecutionProcessor.class.getSimpleName() + " " + workSpecId + " executed; reschedule = " + reschedule);
                    ArrayList listeners = processor.executionListeners;
                    // The size is read once before the loop; listeners are called in list order,
                    // each with the same generational id and flag.
                    int listenerCount = listeners.size();
                    int index = 0;
                    while (index < listenerCount) {
                        Object listener = listeners.get(index);
                        index++;
                        ((ExecutionListener) listener).onExecuted(generationalId, reschedule);
                    }
                }
                return;
            }
            case 3: {
                work.ProcessorHolder processorHolder = (work.ProcessorHolder) this.target;
                StartStopToken startToken = (StartStopToken) this.argument;
                WorkerParameters.RuntimeExtras extras = (WorkerParameters.RuntimeExtras) this.extra;
                ((Processor) processorHolder.processor).startWork(startToken, extras);
                return;
            }
            case 4: {
                CameraPlugin plugin = (CameraPlugin) this.target;
                List list = (List) this.argument;
                // Forwards to the plugin's static helper with extra as the second argument and
                // argument as the third, which is not the slot order.
                CameraPlugin.c(plugin, (com.getcapacitor.PluginCall) this.extra, list);
                return;
            }
            case 5: {
                com.getcapacitor.Bridge bridge = (com.getcapacitor.Bridge) this.target;
                String js = (String) this.argument;
                ValueCallback valueCallback = (ValueCallback) this.extra;
                // WebView methods are expected to be called on the UI thread, so this task has to
                // be run there; the callback receives the script's result.
                bridge.getWebView().evaluateJavascript(js, valueCallback);
                return;
            }
            // Cases 7, 6 and 8 only unpack their slots and forward them to static helpers of the
            // updater plugin; their order inside the switch has no effect.
            case 7: {
                CapacitorUpdaterPlugin plugin = (CapacitorUpdaterPlugin) this.target;
                String value = (String) this.argument;
                com.getcapacitor.PluginCall call = (com.getcapacitor.PluginCall) this.extra;
                CapacitorUpdaterPlugin.i(plugin, value, call);
                return;
            }
            case 6: {
                CapacitorUpdaterPlugin plugin = (CapacitorUpdaterPlugin) this.target;
                com.getcapacitor.PluginCall call = (com.getcapacitor.PluginCall) this.argument;
                Boolean flag = (Boolean) this.extra;
                CapacitorUpdaterPlugin.l(plugin, call, flag);
                return;
            }
            case 8: {
                CapacitorUpdaterPlugin plugin = (CapacitorUpdaterPlugin) this.target;
                AtomicReference reference = (AtomicReference) this.argument;
                Semaphore semaphore = (Semaphore) this.extra;
                CapacitorUpdaterPlugin.x(plugin, reference, semaphore);
                return;
            }
            case 9: {
                ee.talteza.capacitor_updater.m_2 source = (ee.talteza.capacitor_updater.m_2) this.target;
                String eventName = (String) this.argument;
                HashMap payload = (HashMap) this.extra;
                // The plugin comes from the source object, not from a slot; the payload map passes
                // through the plugin's static N before the listeners registered for eventName are
                // notified.
                CapacitorUpdaterPlugin plugin = source.C;
                plugin.notifyListeners(eventName, CapacitorUpdaterPlugin.N(plugin, payload));
                return;
            }
            // Sets up a lifecycle-bound observation of work info for every work item that carries
            // the tag. The context must be both a Context and a LifecycleOwner, and the
            // assertMainThread check below means this case must run on the main thread.
            case 10: {
                ee.talteza.capacitor_updater.t_2 updater = (ee.talteza.capacitor_updater.t_2) this.target;
                Context context = (Context) this.argument;
                String tag = (String) this.extra;
                work.WorkManagerInstance workManager = work.WorkManagerInstance.getInstance(context);
                work.WorkSpecQueries workSpecDao = workManager.workDatabase.workSpecDao();
                // Selects every workspec row whose id appears in worktag under the tag; the single
                // placeholder is bound at index 1 just below.
                RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT id, state, output, run_attempt_count, generation, required_network_type, required_network_request, requires_charging, requires_device_idle, requires_battery_not_low, requires_storage_not_low, trigger_content_update_delay, trigger_max_content_delay, content_uri_triggers, initial_delay, interval_duration, flex_duration, backoff_policy, backoff_delay_duration, last_enqueue_time, period_count, next_schedule_time_override, stop_reason FROM workspec WHERE id IN\n            (SELECT work_spec_id FROM worktag WHERE tag=?)", 1);
                query.bindString(1, tag);
                room.InvalidationMonitor tracker = workSpecDao.database.invalidationTracker;
                String[] tableNames = {"WorkTag", "WorkProgress", "workspec", "worktag"};
                work.WorkInfoQuery computeFunction = new work.WorkInfoQuery(workSpecDao, query, 0);
                room.LiveDataContainer container = tracker.liveDataContainer;
                // The table names are resolved through the tracker's views, and the resolved list
                // is what the tracking live data receives.
                String[] resolvedTables = tracker.resolveViews(tableNames);
                int tableCount = resolvedTables.length;
                for (int i = 0; i < tableCount; i++) {
                    String table = resolvedTables[i];
                    Map knownTables = tracker.tableIdLookup;
                    // Lower-casing with Locale.US keeps the lookup independent of the device
                    // locale. Example: "WorkTag" is looked up as "worktag".
                    Locale locale = Locale.US;
                    String lowerCaseTable = table.toLowerCase(locale);
                    // An unknown table name throws IllegalArgumentException before any source or
                    // observer has been registered.
                    if (!knownTables.containsKey(lowerCaseTable)) {
                        String message = "There is no table with name ".concat(table);
                        throw new IllegalArgumentException(message);
                    }
                }
                room.TrackingLiveData liveData = new room.TrackingLiveData((WorkDatabase_Impl) container.database, container, computeFunction, resolvedTables);
                Function mapper = WorkSpec.WORK_INFO_MAPPER;
                TaskExecutor taskExecutor = workManager.workTaskExecutor;
                Object lock = new Object();
                androidx.lifecycle.SourceMediator mediator = new androidx.lifecycle.SourceMediator();
                // The mediator gets a fresh, empty source map, and the mapping observer is given
                // the mapper, the work task executor, a new lock and the mediator as its output,
                // with no current output yet.
                collections.EntryMap sources = new collections.EntryMap();
                mediator.sources = sources;
                work.MappingObserver mappingObserver = new work.MappingObserver(0);
                mappingObserver.workTaskExecutor = taskExecutor;
                mappingObserver.lock = lock;
                mappingObserver.mappingMethod = mapper;
                mappingObserver.outputLiveData = mediator;
                mappingObserver.currentOutput = null;
                androidx.lifecycle.MediatorSource source = new androidx.lifecycle.MediatorSource(liveData, mappingObserver);
                // Adds the source to the mediator by hand. An existing entry for liveData is
                // reused; otherwise a new entry is appended at the tail of the linked map, and
                // when the map is empty it becomes both start and end.
                collections.MapEntry sourceEntry = sources.get(liveData);
                Object existingSource;
                if (sourceEntry != null) {
                    existingSource = sourceEntry.value;
                } else {
                    collections.MapEntry newSourceEntry = new collections.MapEntry(liveData, source);
                    sources.size++;
                    collections.MapEntry end = sources.end;
                    if (end == null) {
                        sources.start = newSourceEntry;
                        sources.end = newSourceEntry;
                    } else {
                        end.next = newSourceEntry;
                        newSourceEntry.previous = end;
                        sources.end = newSourceEntry;
                    }
                    existingSource = null;
                }
                androidx.lifecycle.MediatorSource previousSource = (androidx.lifecycle.MediatorSource) existingSource;
                if (previousSource != null && previousSource.observer != mappingObserver) {
                    throw new IllegalArgumentException("This source was already added with the different observer");
                }
                // The new source is observed forever only if the mediator already has active
                // observers; otherwise nothing subscribes to it here.
                if (previousSource == null && mediator.activeCount > 0) {
                    liveData.observeForever(source);
                }
                androidx.lifecycle.LifecycleOwner lifecycleOwner = (androidx.lifecycle.LifecycleOwner) context;
                // The responder built from the updater and the tag is registered on the mediator,
                // not on the raw live data, so it sees only mapped values.
                QuickReplyResponder observer = new QuickReplyResponder(1, updater, tag);
                androidx.lifecycle.LiveDataInternals.assertMainThread("observe");
                // If the lifecycle is already DESTROYED, registration is skipped and the case
                // simply returns.
                if (lifecycleOwner.getLifecycle().getCurrentState() != androidx.lifecycle.Lifecycle.State.DESTROYED) {
                    androidx.lifecycle.BoundObserver boundObserver = new androidx.lifecycle.BoundObserver(mediator, lifecycleOwner, observer);
                    collections.EntryMap observers = mediator.observers;
                    // Uses the same reuse-or-append step as for sources, keyed by the observer and
                    // holding its lifecycle-bound wrapper.
                    collections.MapEntry observerEntry = observers.get(observer);
                    Object existingObserver = null;
                    if (observerEntry != null) {
                        existingObserver = observerEntry.value;
                    } else {
                        collections.MapEntry newObserverEntry = new collections.MapEntry(observer, boundObserver);
                        observers.size++;
                        collections.MapEntry end = observers.end;
                        if (end == null) {
                            observers.start = newObserverEntry;
                            observers.end = newObserverEntry;
                        } else {
                            end.next = newObserverEntry;
                            newObserverEntry.previous = end;
                            observers.end = newObserverEntry;
                        }
                    }
                    androidx.lifecycle.OwnedObserver previousObserver = (androidx.lifecycle.OwnedObserver) existingObserver;
                    // An observer may be reused only with the same lifecycle owner, and only a
                    // newly added wrapper is attached to the lifecycle, so a repeat call never
                    // adds it twice.
                    if (previousObserver != null && !previousObserver.isAttachedTo(lifecycleOwner)) {
                        throw new IllegalArgumentException("Cannot add the same observer with different lifecycles");
                    }
                    if (previousObserver == null) {
                        lifecycleOwner.getLifecycle().addObserver(boundObserver);
                    }
                }
                return;
            }
            // Starts ringing for an incoming call in the service: it posts the call notification
            // in the foreground, wakes the screen, vibrates and plays the ringtone as the ringer
            // settings allow, then schedules a timeout.
            case 13: {
                CallRingingService service = (CallRingingService) this.target;
                String callId = (String) this.argument;
                Intent startIntent = (Intent) this.extra;
                Handler handler = service.handler;
                // A repeat start for the call already ringing is ignored only while a ringtone or
                // vibrator is live. Any other call, or a null id, first stops the current ringing
                // and then replaces the caller fields.
                if (callId != null && callId.equals(service.callerId) && (service.ringtone != null || service.vibrator != null)) {
                    Log.i("CallRingingService", "\ud83d\udcde Ringing already active for this call");
                } else {
                    service.stopRinging();
                    service.callerId = callId;
                    // The caller_id extra goes into callerName, caller_name into callType and
                    // call_type into callDisplayName. The intents below write each field back
                    // under the same key, so each key carries the same value onward, apart from
                    // the locale step applied to callType.
                    service.callerName = startIntent.getStringExtra("caller_id");
                    service.callType = startIntent.getStringExtra("caller_name");
                    service.callDisplayName = startIntent.getStringExtra("call_type");
                    // callType is run through the locale's callerName here, again before the
                    // builder is made, and once more for the content text; each pass starts from
                    // the previous result.
                    service.callType = PushInstallationHelper.loadNotificationLocale(service).callerName(service.callType);
                    Log.i("CallRingingService", "\ud83d\udcde Starting ringing for incoming call");
                    Intent incomingCall = new Intent(service, IncomingCallActivity.class);
                    incomingCall.putExtra("call_id", service.callerId);
                    incomingCall.putExtra("caller_id", service.callerName);
                    incomingCall.putExtra("caller_name", service.callType);
                    incomingCall.putExtra("call_type", service.callDisplayName);
                    incomingCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request codes 0, 1 and 2 keep the full-screen, answer and decline
                    // PendingIntents apart. FLAG_UPDATE_CURRENT refreshes their extras for a new
                    // call, and FLAG_IMMUTABLE stops the receiving side from altering them.
                    PendingIntent fullScreenIntent = PendingIntent.getActivity(service, 0, incomingCall, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Intent answerCall = new Intent(service, IncomingCallActivity.class);
                    answerCall.setAction("ANSWER_CALL");
                    answerCall.putExtra("action", "answer");
                    answerCall.putExtra("call_id", service.callerId);
                    answerCall.putExtra("caller_id", service.callerName);
                    answerCall.putExtra("caller_name", service.callType);
                    answerCall.putExtra("call_type", service.callDisplayName);
                    PendingIntent answerIntent = PendingIntent.getActivity(service, 1, answerCall, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // Decline is sent as a broadcast to the receiver instead of starting the
                    // activity, and it carries only the call and caller ids.
                    Intent declineCall = new Intent(service, CallActionReceiver.class);
                    declineCall.setAction("DECLINE_CALL");
                    declineCall.putExtra("call_id", service.callerId);
                    declineCall.putExtra("caller_id", service.callerName);
                    PendingIntent declineIntent = PendingIntent.getBroadcast(service, 2, declineCall, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    ee.talteza.capacitor_updater.CallLocale updaterLocale = PushInstallationHelper.loadNotificationLocale(service);
                    // When english is true the English title and button labels are used; otherwise
                    // the alternate strings are shown.
                    boolean system = updaterLocale.english;
                    service.callType = updaterLocale.callerName(service.callType);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "call_ringing_service");
                    builder.setSmallIcon(R.drawable.ic_stat_notification);
                    // A case-insensitive match of callDisplayName against "video" picks the
                    // video-call title; any other value, including null, gets the plain call
                    // title.
                    builder.setContentTitle("video".equalsIgnoreCase(service.callDisplayName)
                            ? system ? "\ud83d\udcf9 Incoming video call"
                            : "\ud83d\udcf9 \u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0439 \u0432\u0438\u0434\u0435\u043e\u0437\u0432\u043e\u043d\u043e\u043a"
                            : system ? "\ud83d\udcde Incoming call"
                            : "\ud83d\udcde \u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0439 \u0437\u0432\u043e\u043d\u043e\u043a");
                    builder.setContentText(updaterLocale.callerName(service.callType));
                    // Maximum priority, the call category, public visibility, ongoing with no
                    // auto-cancel and immediate foreground behaviour keep the notification showing
                    // at once and stop it from being swiped away.
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    builder.setCategory(NotificationCompat.CATEGORY_CALL);
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    builder.setOngoing(true);
                    builder.setAutoCancel(false);
                    builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
                    builder.addAction(android.R.drawable.ic_menu_call, system ? "Answer" : "\u041e\u0442\u0432\u0435\u0442\u0438\u0442\u044c", answerIntent);
                    builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, system ? "Decline" : "\u041e\u0442\u043a\u043b\u043e\u043d\u0438\u0442\u044c", declineIntent);
                    CallHelper.configureFullScreenPresentation(service, builder, fullScreenIntent, "call_ringing_service", 2004);
                    // startForeground posts the built notification under ID 2001 and moves the
                    // service to the foreground before any wake-lock, vibration or audio work
                    // begins.
                    service.startForeground(2001, builder.build());
                    try {
                        PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                        if (powerManager != null) {
                            // A lock still held from an earlier ring is released before the new
                            // one is made, so at most one is held. The new lock times out after
                            // 60000 ms, one minute, even if nothing releases it.
                            PowerManager.WakeLock currentWakeLock = service.wakeLock;
                            if (currentWakeLock != null && currentWakeLock.isHeld()) {
                                service.wakeLock.release();
                            }
                            (service.wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "AppCore:CallRinging")).acquire(60000L);
                            Log.i("CallRingingService", "\ud83d\udcf1 Screen wake lock acquired");
                        }
                    } catch (Exception exception) {
                        // A wake-lock failure is only logged, and ringing carries on.
                        Log.e("CallRingingService", "\u274c Failed to wake screen", exception);
                    }
                    service.isRinging = true;
                    AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                    service.audioManager = audioManager;
                    int ringerMode;
                    // With no AudioManager the mode defaults to normal but the volume to 0.
                    // Vibration is then still tried, while the ringtone is skipped.
                    if (audioManager != null) {
                        ringerMode = audioManager.getRingerMode();
                    } else {
                        ringerMode = AudioManager.RINGER_MODE_NORMAL;
                    }
                    AudioManager volumeSource = service.audioManager;
                    int streamVolume;
                    if (volumeSource != null) {
                        streamVolume = volumeSource.getStreamVolume(AudioManager.STREAM_RING);
                    } else {
                        streamVolume = 0;
                    }
                    Log.i("CallRingingService", "\ud83d\udd0a Ringer mode: " + ringerMode + " (0=silent, 1=vibrate, 2=normal), volume: " + streamVolume);
                    // Vibration runs in normal and vibrate modes and is skipped only in silent
                    // mode.
                    if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                        try {
                            // On API 31 (S) and later the vibrator comes from VibratorManager;
                            // earlier versions take it from the legacy vibrator service.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                VibratorManager vibratorManager = (VibratorManager) service.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                                if (vibratorManager != null) {
                                    service.vibrator = vibratorManager.getDefaultVibrator();
                                }
                            } else {
                                service.vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
                            }
                            Vibrator vibrator = service.vibrator;
                            if (vibrator != null && vibrator.hasVibrator()) {
                                long[] configuredPattern = NorvaDorUtils.loadVibrationPattern(service);
                                long[] fallbackPattern = NorvaDorUtils.defaultVibrationPattern;
                                long[] pattern;
                                // a configured pattern is used only if every step lies in 0..10000 ms and it vibrates at least once
                                validate: {
                                    // Even indices are pauses and odd indices vibrate, as in
                                    // Android patterns. Example: {0, 500, 1000} is used because
                                    // index 1 vibrates for 500 ms, but {0, 0, 800} and {0, 20000}
                                    // fall back, as does any pattern shorter than two entries.
                                    if (configuredPattern.length >= 2) {
                                        boolean hasVibration = false;
                                        for (int i = 0; i < configuredPattern.length; i++) {
                                            long duration = configuredPattern[i];
                                            if (duration < 0L || duration > 10000L) {
                                                // Every branch stores a copy, so the vibrator never
                                                // shares the loaded or default array.
                                                pattern = fallbackPattern.clone();
                                                break validate;
                                            }
                                            if ((i & 1) == 1 && duration > 0L) {
                                                hasVibration = true;
                                            }
                                        }
                                        if (hasVibration) {
                                            pattern = configuredPattern.clone();
                                        } else {
                                            pattern = fallbackPattern.clone();
                                        }
                                    } else {
                                        pattern = fallbackPattern.clone();
                                    }
                                }
                                Log.i("CallRingingService", "\ud83d\udcf3 Vibration pattern from RemoteConfig: " + Arrays.toString(pattern));
                                // From API 26 the repeating waveform plays with the ringtone audio
                                // attributes. Earlier versions pass repeat index 0, which loops
                                // the whole pattern until it is cancelled.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    VibrationEffect effect = NotificationSetup.createRepeatingWaveform(pattern);
                                    service.vibrator.vibrate(effect, CallRingingService.buildRingtoneAttributes());
                                } else {
                                    service.vibrator.vibrate(pattern, 0);
                                }
                                Log.i("CallRingingService", "\ud83d\udcf3 Vibration started (repeating)");
                            }
                        } catch (Exception exception) {
                            Log.e("CallRingingService", "\u274c Failed to start vibration", exception);
                        }
                    } else {
                        Log.i("CallRingingService", "\ud83d\udd07 Vibration skipped - phone is in silent mode");
                    }
                    boolean shouldRing;
                    // The ringtone plays only in normal mode with a ring volume above 0.
                    // service.lifecycleAccepted keeps this choice so the log below can tell a
                    // denied focus from a muted phone.
                    if (ringerMode == AudioManager.RINGER_MODE_NORMAL && streamVolume > 0) {
                        shouldRing = true;
                    } else {
                        shouldRing = false;
                    }
                    service.lifecycleAccepted = shouldRing;
                    ringtone: {
                        if (shouldRing) {
                            AudioFocusListener focusListener = service.audioFocusListener;
                            AudioManager focusManager = service.audioManager;
                            boolean focusHeld = false;
                            // With no AudioManager, focusHeld stays false and control falls to the
                            // denied-focus warning, because lifecycleAccepted is still true.
                            if (focusManager == null) {
                                Log.e("CallRingingService", "\u274c AudioManager unavailable for incoming call");
                            } else {
                                try {
                                    int requestAudioFocus;
                                    // On API 26 and later the request is built through the
                                    // NotificationSetup helpers with the ringtone attributes,
                                    // focus changes arrive on the service handler, and the request
                                    // is kept in audioFocusRequest. Older versions ask for
                                    // transient focus on the ring stream.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        AudioFocusRequest focusRequest = service.audioFocusRequest = NotificationSetup.enablePauseWhenDucked(NotificationSetup.disableDelayedFocusGain(NotificationSetup.newAudioFocusBuilder()
                                                .setAudioAttributes(CallRingingService.buildRingtoneAttributes())
                                                .setOnAudioFocusChangeListener(focusListener, handler))).build();
                                        requestAudioFocus = service.audioManager.requestAudioFocus(focusRequest);
                                    } else {
                                        requestAudioFocus = focusManager.requestAudioFocus(focusListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                                    }
                                    // Both focus flags get the same result. Only a GRANTED result
                                    // lets the ringtone start, so a delayed or failed request
                                    // counts as denied.
                                    boolean granted = requestAudioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                                    service.hasAudioFocus = granted;
                                    service.hasLegacyAudioFocus = granted;
                                    Log.i("CallRingingService", "\ud83d\udd0a Incoming-call audio focus result=" + requestAudioFocus);
                                    focusHeld = service.hasLegacyAudioFocus;
                                } catch (RuntimeException exception) {
                                    service.hasAudioFocus = false;
                                    service.hasLegacyAudioFocus = false;
                                    Log.e("CallRingingService", "\u274c Failed to request incoming-call audio focus", exception);
                                }
                            }
                            // Leaving the labelled block after starting the ringtone skips the two
                            // skip messages below.
                            if (focusHeld) {
                                service.startRingtone();
                                break ringtone;
                            }
                        }
                        if (service.lifecycleAccepted) {
                            Log.w("CallRingingService", "\ud83d\udd07 Ringtone not started because audio focus was denied");
                        } else {
                            Log.i("CallRingingService", "\ud83d\udd07 Ringtone skipped - phone is in silent/vibrate mode or volume is 0");
                        }
                    }
                    // The timeout is the remote-config ringtone duration, 30000 ms by default,
                    // with a floor of 35000 ms: 30000 gives 35000 and 60000 gives 60000. A missing
                    // value keeps the default, and a non-numeric one is logged and keeps it too.
                    int ringtoneDuration = 30000;
                    try {
                        String configuredDuration = NorvaDorUtils.getRemoteConfigString(service, "calls.ringtoneDuration");
                        if (configuredDuration != null) {
                            ringtoneDuration = Integer.parseInt(configuredDuration);
                        }
                    } catch (Exception exception) {
                        Log.w("RemoteConfigBridge", "Error getting int calls.ringtoneDuration: " + exception.getMessage());
                    }
                    long timeoutMs = Math.max(ringtoneDuration, 35000L);
                    Log.i("CallRingingService", "\u23f1\ufe0f Call timeout from RemoteConfig: " + timeoutMs + "ms");
                    // The timeout runnable is kept in timeoutTask before it is posted. When it
                    // fires it stops the ringing and then stops the service.
                    handler.postDelayed(service.timeoutTask = () -> {
                        Log.i("CallRingingService", "\u23f1\ufe0f Ringing timeout reached");
                        service.stopRinging();
                        service.stopSelf();
                    }, timeoutMs);
                }
                return;
            }
            case 14: {
                LocationDeliveryVaultPlugin plugin = (LocationDeliveryVaultPlugin) this.target;
                com.getcapacitor.PluginCall call = (com.getcapacitor.PluginCall) this.argument;
                com.getcapacitor.JSObject data = (com.getcapacitor.JSObject) this.extra;
                // Only forwards the call and the record data; the plugin method decides what to do
                // with them.
                plugin.clearIfExactRecord(call, data);
                return;
            }
            case 11: {
                transport.EventScheduler scheduler = (transport.EventScheduler) this.target;
                TransportContext transportContext = (TransportContext) this.argument;
                // The transport context's backend name selects the backend from the scheduler's
                // registry.
                String backendName = transportContext.getBackendName();
                EventInternal event = (EventInternal) this.extra;
                Logger logger = transport.EventScheduler.LOGGER;
                try {
                    TransportBackend backend = scheduler.backendRegistry.get(backendName);
                    // With no backend registered under this name, a warning is logged, the event is
                    // dropped and the callback gets the error.
                    if (backend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        scheduleCallback.onSchedule(new IllegalArgumentException(message));
                    } else {
                        // The backend decorates the event before it goes to the synchronization
                        // guard as a kind 3 DeferredTask.
                        EventInternal decoratedEvent = backend.decorate(event);
                        SynchronizationGuard guard = scheduler.guard;
                        DeferredTask task = new DeferredTask(scheduler, transportContext, decoratedEvent, 3);
                        ((SQLiteEventStore) guard).runCriticalSection(task);
                        scheduleCallback.onSchedule(null);
                    }
                } catch (Exception e) {
                    // Any failure is logged and handed to the callback, not rethrown, so the
                    // calling thread carries on.
                    logger.warning("Error scheduling event " + e.getMessage());
                    scheduleCallback.onSchedule(e);
                }
                return;
            }
            case 12: {
                EnhancedIntentService intentService = (EnhancedIntentService) this.target;
                Intent intent = (Intent) this.argument;
                TaskCompletionSource completion = (TaskCompletionSource) this.extra;
                // The finally block completes the task with a null result even if handleIntent
                // throws; the exception then still leaves run.
                try {
                    intentService.handleIntent(intent);
                } finally {
                    completion.setResult(null);
                }
                return;
            }
            case 16: {
                SmartLocationPlugin smartLocationPlugin = (SmartLocationPlugin) this.target;
                SmartLocationTask locationTask = (SmartLocationTask) this.argument;
                String callbackId = (String) this.extra;
                // Forwards the location task and callback id to the plugin's static runner.
                SmartLocationPlugin.runLocationTask(smartLocationPlugin, locationTask, callbackId);
                return;
            }
            case 17: {
                MockCordovaWebViewImpl webView = (MockCordovaWebViewImpl) this.target;
                String jsString = (String) this.argument;
                ValueCallback result = (ValueCallback) this.extra;
                ((android.webkit.WebView) webView.getView()).evaluateJavascript(jsString, result);
                return;
            }
            case 15: {
                SmartLocationPlugin plugin = (SmartLocationPlugin) this.argument;
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.target;
                ResultsCallback callback = (ResultsCallback) this.extra;
                // Forwards the plugin, the flag and the callback to deliverResults, reading plugin
                // from argument and flag from target as the kind-15 constructor stored them.
                SmartLocationPlugin.deliverResults(plugin, atomicBoolean, callback);
                return;
            }
            // Every kind without its own case arrives here and starts loading emoji font metadata
            // on the executor from extra.
            default: {
                emoji.BackgroundLoader loader = (emoji.BackgroundLoader) this.target;
                EmojiCompat.MetadataRepoLoaderCallback loadCallback = (EmojiCompat.MetadataRepoLoaderCallback) this.argument;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) this.extra;
                try {
                    emoji.FontRequestConfig fontRequest = emoji.DefaultConfig.create(loader.context);
                    // A device without the font provider throws here, and the catch below turns
                    // that into a failure callback.
                    if (fontRequest == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    emoji.FontMetadataLoader metadataLoader = (emoji.FontMetadataLoader) fontRequest.metadataLoader;
                    // The executor is assigned under the loader's lock so that the load started
                    // below uses this executor.
                    synchronized (metadataLoader.lock) {
                        metadataLoader.executor = executor;
                    }
                    // On success the executor is handed to the loader callback and left running;
                    // only the failure path shuts it down.
                    fontRequest.metadataLoader.load(new emoji.LoaderCallback(loadCallback, executor));
                } catch (Throwable throwable) {
                    // Any Throwable, including the missing-provider case, goes to onFailed, and
                    // the executor is then shut down so that no threads are left behind.
                    loadCallback.onFailed(throwable);
                    executor.shutdown();
                }
                return;
            }
        }
    }
}
