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

import androidx.core.app.NotificationCompat;
import androidx.work.impl.WorkDatabase_Impl;

import camera.CameraPlugin;

import com.getcapacitor.cordova.MockCordovaWebViewImpl;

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
 * Runnable that carries up to three objects and a kind tag. run() picks the work by kind and casts
 * target, argument and extra to the types that case expects, so a kind paired with the wrong
 * objects fails with ClassCastException only when run. Any kind not listed in the switch,
 * negatives included, falls to the font-loading default.
 */
public final class TaskDispatcher implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final Object extra;
    /** Kind 11 only: told the scheduling outcome, null on success or the failure. */
    private b3.t_2 scheduleCallback;

    /**
     * Always kind 1. The task must also be an n7.j, because otherwise the cast below fails at
     * construction.
     */
    public TaskDispatcher(AtomicBoolean cancelled, u.i_2 completer, m7.a_2 task) {
        this.kind = 1;
        this.target = cancelled;
        this.argument = completer;
        this.extra = (n7.j) task;
    }

    /**
     * Kind 15. The plugin goes in argument and the flag in target, which is how case 15 reads them
     * back.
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
    public TaskDispatcher(g3.a_2 scheduler, b3.j transportContext, b3.t_2 callback, b3.i_2 event) {
        this.kind = 11;
        this.target = scheduler;
        this.argument = transportContext;
        this.extra = event;
        this.scheduleCallback = callback;
    }

    /**
     * General form. The caller must choose a kind whose case casts these three objects correctly.
     */
    public TaskDispatcher(Object target, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                AtomicBoolean cancelled = (AtomicBoolean) this.target;
                u.i_2 completer = (u.i_2) this.argument;
                m7.a_2 task = (m7.a_2) this.extra;
                // If the flag is set before the task starts, the task is skipped and the completer
                // is never called. Once started, the result or any Throwable, errors included,
                // goes to the completer.
                if (!cancelled.get()) {
                    try {
                        completer.a(task.a());
                    } catch (Throwable e) {
                        completer.b(e);
                    }
                }
                return;
            }
            case 1: {
                AtomicBoolean cancelled = (AtomicBoolean) this.target;
                u.i_2 completer = (u.i_2) this.argument;
                n7.j callable = (n7.j) this.extra;
                if (!cancelled.get()) {
                    try {
                        // The field is declared as n7.j, but here it must also be an m7.a_2.
                        completer.a(((m7.a_2) callable).a());
                    } catch (Throwable e) {
                        completer.b(e);
                    }
                }
                return;
            }
            case 2: {
                c2.e_2 processor = (c2.e_2) this.target;
                u.l_2 future = (u.l_2) this.argument;
                c2.e0_2 wrapper = (c2.e0_2) this.extra;
                // Starts true, so an interrupted or failed wait still reports the work as needing
                // a reschedule.
                boolean reschedule = true;
                try {
                    // keeps the catch below valid for the checked ExecutionException
                    if (false) {
                        throw (ExecutionException) null;
                    }
                    reschedule = (Boolean) future.c.get();
                } catch (InterruptedException | ExecutionException e) {
                    // the default of rescheduling is kept
                }
                // Removal, logging and listener calls all happen under processor.k, so listeners
                // run while that lock is held.
                synchronized (processor.k) {
                    k2.j generationalId = o8.d_2.d(wrapper.a_3);
                    String workSpecId = generationalId.a;
                    // Only the wrapper still registered for this id is removed. A newer wrapper
                    // stored under the same id is left in place.
                    if (processor.c(workSpecId) == wrapper) {
                        processor.b(workSpecId);
                    }
                    WorkLogger.get().log(c2.e_2.l, c2.e_2.class.getSimpleName() + " " + workSpecId + " executed; reschedule = " + reschedule);
                    ArrayList listeners = processor.j;
                    // The size is read once, so a listener added while this loop runs is not
                    // called.
                    int listenerCount = listeners.size();
                    int index = 0;
                    while (index < listenerCount) {
                        Object listener = listeners.get(index);
                        index++;
                        ((c2.b_2) listener).d(generationalId, reschedule);
                    }
                }
                return;
            }
            case 3: {
                k2.c_2 complete = (k2.c_2) this.target;
                c2.k startToken = (c2.k) this.argument;
                WorkExtras extras = (WorkExtras) this.extra;
                ((c2.e_2) complete.c).f(startToken, extras);
                return;
            }
            case 4: {
                CameraPlugin plugin = (CameraPlugin) this.target;
                List list = (List) this.argument;
                CameraPlugin.c(plugin, (com.getcapacitor.PluginCall) this.extra, list);
                return;
            }
            case 5: {
                com.getcapacitor.Bridge bridge = (com.getcapacitor.Bridge) this.target;
                String js = (String) this.argument;
                ValueCallback valueCallback = (ValueCallback) this.extra;
                bridge.getWebView().evaluateJavascript(js, valueCallback);
                return;
            }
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
                CapacitorUpdaterPlugin plugin = source.C;
                plugin.notifyListeners(eventName, CapacitorUpdaterPlugin.N(plugin, payload));
                return;
            }
            case 10: {
                ee.talteza.capacitor_updater.t_2 updater = (ee.talteza.capacitor_updater.t_2) this.target;
                Context context = (Context) this.argument;
                String tag = (String) this.extra;
                c2.t_2 workManager = c2.t_2.w(context);
                k2.t_2 workSpecDao = workManager.g.u();
                // Selects every workspec whose id carries the given tag. The single bind argument
                // is set on the next line.
                m1.s_2 query = m1.s_2.e(1, "SELECT id, state, output, run_attempt_count, generation, required_network_type, required_network_request, requires_charging, requires_device_idle, requires_battery_not_low, requires_storage_not_low, trigger_content_update_delay, trigger_max_content_delay, content_uri_triggers, initial_delay, interval_duration, flex_duration, backoff_policy, backoff_delay_duration, last_enqueue_time, period_count, next_schedule_time_override, stop_reason FROM workspec WHERE id IN\n            (SELECT work_spec_id FROM worktag WHERE tag=?)");
                query.j(1, tag);
                m1.n_2 tracker = workSpecDao.a_3.e;
                String[] tableNames = {"WorkTag", "WorkProgress", "workspec", "worktag"};
                k2.s_2 computeFunction = new k2.s_2(workSpecDao, query, 0);
                k2.v_2 container = tracker.j_2;
                // Each resolved name is looked up in lower case with Locale.US, so the check does
                // not depend on the device locale. An unknown table throws before any LiveData is
                // built.
                String[] resolvedTables = tracker.d(tableNames);
                int tableCount = resolvedTables.length;
                for (int i = 0; i < tableCount; i++) {
                    String table = resolvedTables[i];
                    Map knownTables = tracker.d;
                    Locale locale = Locale.US;
                    String lowerCaseTable = table.toLowerCase(locale);
                    if (!knownTables.containsKey(lowerCaseTable)) {
                        String message = "There is no table with name ".concat(table);
                        throw new IllegalArgumentException(message.toString());
                    }
                }
                m1.u_2 liveData = new m1.u_2((WorkDatabase_Impl) container.b, container, computeFunction, resolvedTables);
                b3.t_2 mapper = k2.q.z;
                k2.i_2 taskExecutor = workManager.h;
                Object lock = new Object();
                androidx.lifecycle.d0_2 mediator = new androidx.lifecycle.d0_2();
                p.f_2 sources = new p.f_2();
                mediator.l = sources;
                com.getcapacitor.e_2 request = new com.getcapacitor.e_2(0);
                request.c = taskExecutor;
                request.d = lock;
                request.e = mapper;
                request.f = mediator;
                request.b = null;
                androidx.lifecycle.c0_2 source = new androidx.lifecycle.c0_2(liveData, request);
                p.c_2 sourceEntry = sources.a(liveData);
                Object existingSource;
                // A source already registered is reused. A new one is appended to the end of the
                // source list.
                if (sourceEntry != null) {
                    existingSource = sourceEntry.c;
                } else {
                    p.c_2 newSourceEntry = new p.c_2(liveData, source);
                    sources.e++;
                    p.c_2 end = sources.c;
                    if (end == null) {
                        sources.b = newSourceEntry;
                        sources.c = newSourceEntry;
                    } else {
                        end.d = newSourceEntry;
                        newSourceEntry.e = end;
                        sources.c = newSourceEntry;
                    }
                    existingSource = null;
                }
                androidx.lifecycle.c0_2 previousSource = (androidx.lifecycle.c0_2) existingSource;
                // Adding the same LiveData again with a different handler is rejected.
                if (previousSource != null && previousSource.c != request) {
                    throw new IllegalArgumentException("This source was already added with the different observer");
                }
                // A newly added source is observed at once only if the mediator already has active
                // observers.
                if (previousSource == null && mediator.c > 0) {
                    liveData.d(source);
                }
                // The context must be a lifecycle owner; any other Context fails this cast.
                androidx.lifecycle.t_2 lifecycleOwner = (androidx.lifecycle.t_2) context;
                QuickReplyResponder observer = new QuickReplyResponder(1, updater, tag);
                androidx.lifecycle.LiveDataInternals.assertMainThread("observe");
                // Once the owner is destroyed, nothing is observed and the mediator gets no
                // observer from this call.
                if ((androidx.lifecycle.o_2) lifecycleOwner.g().g != androidx.lifecycle.o_2.DESTROYED) {
                    androidx.lifecycle.z_2 boundObserver = new androidx.lifecycle.z_2(mediator, lifecycleOwner, observer);
                    p.f_2 observers = mediator.b;
                    p.c_2 observerEntry = observers.a(observer);
                    Object existingObserver = null;
                    if (observerEntry != null) {
                        existingObserver = observerEntry.c;
                    } else {
                        p.c_2 newObserverEntry = new p.c_2(observer, boundObserver);
                        observers.e++;
                        p.c_2 end = observers.c;
                        if (end == null) {
                            observers.b = newObserverEntry;
                            observers.c = newObserverEntry;
                        } else {
                            end.d = newObserverEntry;
                            newObserverEntry.e = end;
                            observers.c = newObserverEntry;
                        }
                    }
                    androidx.lifecycle.a0_2 previousObserver = (androidx.lifecycle.a0_2) existingObserver;
                    // An observer may be bound to only one lifecycle owner; adding it with a
                    // second owner throws.
                    if (previousObserver != null && !previousObserver.g(lifecycleOwner)) {
                        throw new IllegalArgumentException("Cannot add the same observer with different lifecycles");
                    }
                    // Only a newly added observer is attached to the lifecycle.
                    if (previousObserver == null) {
                        lifecycleOwner.g().a(boundObserver);
                    }
                }
                return;
            }
            case 13: {
                CallRingingService service = (CallRingingService) this.target;
                String callId = (String) this.argument;
                Intent startIntent = (Intent) this.extra;
                Handler handler = service.handler;
                // A repeat start for the call that is already ringing or vibrating changes
                // nothing. Any other start, including a null callId, stops the current ringing and
                // replaces the call state.
                if (callId != null && callId.equals(service.callerId) && (service.ringtone != null || service.vibrator != null)) {
                    Log.i("CallRingingService", "\ud83d\udcde Ringing already active for this call");
                } else {
                    service.stopRinging();
                    service.callerId = callId;
                    // Each field is later passed on under the extra key it was read from, whatever
                    // the field name suggests.
                    service.callerName = startIntent.getStringExtra("caller_id");
                    service.callType = startIntent.getStringExtra("caller_name");
                    service.callDisplayName = startIntent.getStringExtra("call_type");
                    service.callType = PushInstallationHelper.createUpdaterLocale(service).callerName(service.callType);
                    Log.i("CallRingingService", "\ud83d\udcde Starting ringing for incoming call");
                    Intent incomingCall = new Intent(service, IncomingCallActivity.class);
                    incomingCall.putExtra("call_id", service.callerId);
                    incomingCall.putExtra("caller_id", service.callerName);
                    incomingCall.putExtra("caller_name", service.callType);
                    incomingCall.putExtra("call_type", service.callDisplayName);
                    // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP. A new task is needed to
                    // start an activity from a service.
                    incomingCall.addFlags(0x14000000);
                    // FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE; Android 12 and later require a
                    // mutability flag. Request codes 0, 1 and 2 keep the three pending intents
                    // distinct, so each keeps its own extras.
                    PendingIntent fullScreenIntent = PendingIntent.getActivity(service, 0, incomingCall, 0x8000000 | 67108864);
                    Intent answerCall = new Intent(service, IncomingCallActivity.class);
                    answerCall.setAction("ANSWER_CALL");
                    answerCall.putExtra("action", "answer");
                    answerCall.putExtra("call_id", service.callerId);
                    answerCall.putExtra("caller_id", service.callerName);
                    answerCall.putExtra("caller_name", service.callType);
                    answerCall.putExtra("call_type", service.callDisplayName);
                    PendingIntent answerIntent = PendingIntent.getActivity(service, 1, answerCall, 0x8000000 | 67108864);
                    Intent declineCall = new Intent(service, CallActionReceiver.class);
                    declineCall.setAction("DECLINE_CALL");
                    declineCall.putExtra("call_id", service.callerId);
                    declineCall.putExtra("caller_id", service.callerName);
                    PendingIntent declineIntent = PendingIntent.getBroadcast(service, 2, declineCall, 0x8000000 | 67108864);
                    ee.talteza.capacitor_updater.CallLocale updaterLocale = PushInstallationHelper.createUpdaterLocale(service);
                    boolean system = updaterLocale.english;
                    service.callType = updaterLocale.callerName(service.callType);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "call_ringing_service");
                    builder.setSmallIcon(R.drawable.ic_stat_notification);
                    builder.setContentTitle("video".equalsIgnoreCase(service.callDisplayName)
                            ? system ? "\ud83d\udcf9 Incoming video call"
                            : "\ud83d\udcf9 \u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0439 \u0432\u0438\u0434\u0435\u043e\u0437\u0432\u043e\u043d\u043e\u043a"
                            : system ? "\ud83d\udcde Incoming call"
                            : "\ud83d\udcde \u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0439 \u0437\u0432\u043e\u043d\u043e\u043a");
                    builder.setContentText(updaterLocale.callerName(service.callType));
                    builder.setPriority(2);
                    builder.setCategory("call");
                    builder.setVisibility(1);
                    builder.setOngoing(true);
                    builder.setAutoCancel(false);
                    builder.setForegroundServiceBehavior(1);
                    builder.addAction(android.R.drawable.ic_menu_call, system ? "Answer" : "\u041e\u0442\u0432\u0435\u0442\u0438\u0442\u044c", answerIntent);
                    builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, system ? "Decline" : "\u041e\u0442\u043a\u043b\u043e\u043d\u0438\u0442\u044c", declineIntent);
                    CallHelper.configureFullScreenPresentation(service, builder, fullScreenIntent, "call_ringing_service", 2004);
                    // The notification is posted before the wake lock, vibration and ringtone are
                    // set up, and each of those steps catches its own failure.
                    service.startForeground(2001, builder.build());
                    try {
                        PowerManager powerManager = (PowerManager) service.getSystemService("power");
                        if (powerManager != null) {
                            PowerManager.WakeLock currentWakeLock = service.wakeLock;
                            // A lock still held from an earlier call is released first, so locks
                            // do not pile up.
                            if (currentWakeLock != null && currentWakeLock.isHeld()) {
                                service.wakeLock.release();
                            }
                            (service.wakeLock = powerManager.newWakeLock(26 | 805306368, "AppCore:CallRinging")).acquire(60000L);
                            Log.i("CallRingingService", "\ud83d\udcf1 Screen wake lock acquired");
                        }
                    } catch (Exception exception) {
                        Log.e("CallRingingService", "\u274c Failed to wake screen", exception);
                    }
                    service.isRinging = true;
                    AudioManager audioManager = (AudioManager) service.getSystemService("audio");
                    service.audioManager = audioManager;
                    int ringerMode;
                    // Without an AudioManager the phone is treated as in normal mode with volume
                    // 0, so it may vibrate but never rings.
                    if (audioManager != null) {
                        ringerMode = audioManager.getRingerMode();
                    } else {
                        ringerMode = 2;
                    }
                    AudioManager volumeSource = service.audioManager;
                    int streamVolume;
                    if (volumeSource != null) {
                        // Stream 2 is the ring stream.
                        streamVolume = volumeSource.getStreamVolume(2);
                    } else {
                        streamVolume = 0;
                    }
                    Log.i("CallRingingService", "\ud83d\udd0a Ringer mode: " + ringerMode + " (0=silent, 1=vibrate, 2=normal), volume: " + streamVolume);
                    // Only silent mode (0) skips vibration; vibrate and normal modes both vibrate.
                    if (ringerMode != 0) {
                        try {
                            // From API 31 the default vibrator comes from VibratorManager. A
                            // missing manager leaves service.vibrator unchanged.
                            if (Build.VERSION.SDK_INT >= 31) {
                                VibratorManager vibratorManager = (VibratorManager) service.getSystemService("vibrator_manager");
                                if (vibratorManager != null) {
                                    service.vibrator = vibratorManager.getDefaultVibrator();
                                }
                            } else {
                                service.vibrator = (Vibrator) service.getSystemService("vibrator");
                            }
                            Vibrator vibrator = service.vibrator;
                            if (vibrator != null && vibrator.hasVibrator()) {
                                long[] configuredPattern = NorvaDorUtils.loadVibrationPattern(service);
                                long[] fallbackPattern = NorvaDorUtils.defaultVibrationPattern;
                                long[] pattern;
                                // a configured pattern is used only if every step lies in 0..10000 ms and it vibrates at least once
                                validate: {
                                    // Entries alternate off and on, starting with an off delay, so
                                    // odd indexes are vibration times. For example, {0, 500, 1000}
                                    // is accepted. {0, 0, 1000} never vibrates and {0, 20000} is
                                    // out of range, so both fall back to the default, as does any
                                    // pattern shorter than two entries.
                                    if (configuredPattern.length >= 2) {
                                        boolean hasVibration = false;
                                        for (int i = 0; i < configuredPattern.length; i++) {
                                            long duration = configuredPattern[i];
                                            if (duration < 0L || duration > 10000L) {
                                                // A copy is used so the shared default array is
                                                // never handed on.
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
                                if (Build.VERSION.SDK_INT >= 26) {
                                    VibrationEffect effect = NotificationSetup.createRepeatingWaveform(pattern);
                                    service.vibrator.vibrate(effect, CallRingingService.buildRingtoneAttributes());
                                } else {
                                    // Repeat index 0 loops the whole pattern until the vibration
                                    // is cancelled.
                                    service.vibrator.vibrate(pattern, 0);
                                }
                                Log.i("CallRingingService", "\ud83d\udcf3 Vibration started (repeating)");
                            }
                        } catch (Exception exception) {
                            // A vibration failure is only logged; the ringtone and the timeout
                            // still go ahead.
                            Log.e("CallRingingService", "\u274c Failed to start vibration", exception);
                        }
                    } else {
                        Log.i("CallRingingService", "\ud83d\udd07 Vibration skipped - phone is in silent mode");
                    }
                    boolean shouldRing;
                    // The ringtone plays only in normal mode with a ring volume above 0. active
                    // keeps this choice so the log below can tell a denied focus from a muted
                    // phone.
                    if (ringerMode == 2 && streamVolume > 0) {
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
                            if (focusManager == null) {
                                Log.e("CallRingingService", "\u274c AudioManager unavailable for incoming call");
                            } else {
                                try {
                                    int requestAudioFocus;
                                    if (Build.VERSION.SDK_INT >= 26) {
                                        AudioFocusRequest focusRequest = service.audioFocusRequest = NotificationSetup.enablePauseWhenDucked(NotificationSetup.disableDelayedFocusGain(NotificationSetup.newAudioFocusBuilder()
                                                .setAudioAttributes(CallRingingService.buildRingtoneAttributes())
                                                .setOnAudioFocusChangeListener(focusListener, handler))).build();
                                        requestAudioFocus = service.audioManager.requestAudioFocus(focusRequest);
                                    } else {
                                        // Stream 2 is the ring stream, and hint 2 asks for
                                        // transient focus.
                                        requestAudioFocus = focusManager.requestAudioFocus(focusListener, 2, 2);
                                    }
                                    // 1 is AUDIOFOCUS_REQUEST_GRANTED. Any other result, or an
                                    // exception, leaves both focus flags false, and no ringtone
                                    // plays.
                                    boolean granted = requestAudioFocus == 1;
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
                    int ringtoneDuration = 30000;
                    try {
                        // A missing value keeps 30000 ms. A value that fails to parse is logged
                        // and also keeps 30000 ms.
                        String configuredDuration = NorvaDorUtils.getRemoteConfigString(service, "calls.ringtoneDuration");
                        if (configuredDuration != null) {
                            ringtoneDuration = Integer.parseInt(configuredDuration);
                        }
                    } catch (Exception exception) {
                        Log.w("RemoteConfigBridge", "Error getting int calls.ringtoneDuration: " + exception.getMessage());
                    }
                    // The timeout is never below 35 s. A configured 20000 gives 35000 ms; 60000
                    // gives 60000 ms.
                    long timeoutMs = Math.max(ringtoneDuration, 35000L);
                    Log.i("CallRingingService", "\u23f1\ufe0f Call timeout from RemoteConfig: " + timeoutMs + "ms");
                    // Posted on the service handler, and the task is stored on the service.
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
                plugin.clearIfExactRecord(call, data);
                return;
            }
            case 11: {
                g3.a_2 scheduler = (g3.a_2) this.target;
                b3.j transportContext = (b3.j) this.argument;
                String backendName = transportContext.a;
                b3.i_2 event = (b3.i_2) this.extra;
                Logger logger = g3.a_2.f;
                try {
                    c3.e_2 backend = scheduler.c.a(backendName);
                    // With no backend registered under this name, a warning is logged, the event is
                    // dropped and the callback gets the error.
                    if (backend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        scheduleCallback.a(new IllegalArgumentException(message));
                    } else {
                        // The backend decorates the event before it goes to the executor as a kind
                        // 3 DeferredTask.
                        b3.i_2 decoratedEvent = ((z2.c_2) backend).a(event);
                        j3.c_2 executor = scheduler.e;
                        DeferredTask task = new DeferredTask(scheduler, transportContext, decoratedEvent, 3);
                        ((i3.h_2) executor).l(task);
                        scheduleCallback.a(null);
                    }
                } catch (Exception e) {
                    // Any failure is logged and handed to the callback, not rethrown, so the
                    // calling thread carries on.
                    logger.warning("Error scheduling event " + e.getMessage());
                    scheduleCallback.a(e);
                }
                return;
            }
            case 12: {
                k6.g_2 intentService = (k6.g_2) this.target;
                Intent intent = (Intent) this.argument;
                k4.j completion = (k4.j) this.extra;
                try {
                    // Completion is signalled in finally, so it fires with null even when handling
                    // throws. The exception still propagates afterwards.
                    intentService.b(intent);
                } finally {
                    completion.a(null);
                }
                return;
            }
            case 16: {
                SmartLocationPlugin smartLocationPlugin = (SmartLocationPlugin) this.target;
                SmartLocationTask locationTask = (SmartLocationTask) this.argument;
                String callbackId = (String) this.extra;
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
                SmartLocationPlugin.deliverResults(plugin, atomicBoolean, callback);
                return;
            }
            default: {
                e9.y_2 loaderConfig = (e9.y_2) this.target;
                p5.b_2 loadCallback = (p5.b_2) this.argument;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) this.extra;
                try {
                    // A null font request is thrown here and reported through the catch below,
                    // like any other failure.
                    x0.q fontRequest = o8.l_2.e(loaderConfig.a);
                    if (fontRequest == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    x0.p_2 metadataLoader = (x0.p_2) fontRequest.a;
                    synchronized (metadataLoader.d) {
                        metadataLoader.f = executor;
                    }
                    fontRequest.a.a(new x0.k(loadCallback, executor));
                } catch (Throwable throwable) {
                    loadCallback.K(throwable);
                    // On failure the executor is shut down here. On success it stays running for
                    // the loader callback.
                    executor.shutdown();
                }
                return;
            }
        }
    }
}
