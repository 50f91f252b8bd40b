package app.dispatch;

import android.app.PendingIntent;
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

import androidx.core.app.NotificationCompat;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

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
 * objects fails with ClassCastException only when run. A kind not listed in the switch does
 * nothing.
 */
public final class TaskDispatcher implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final Object extra;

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
                    service.callType = PushInstallationHelper.createUpdaterLocale(service).b(service.callType);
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
                    ee.talteza.capacitor_updater.c0_2 updaterLocale = PushInstallationHelper.createUpdaterLocale(service);
                    boolean system = updaterLocale.a;
                    service.callType = updaterLocale.b(service.callType);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "call_ringing_service");
                    builder.setSmallIcon(R.drawable.ic_stat_notification);
                    builder.setContentTitle("video".equalsIgnoreCase(service.callDisplayName)
                            ? system ? "\ud83d\udcf9 Incoming video call"
                            : "\ud83d\udcf9 \u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0439 \u0432\u0438\u0434\u0435\u043e\u0437\u0432\u043e\u043d\u043e\u043a"
                            : system ? "\ud83d\udcde Incoming call"
                            : "\ud83d\udcde \u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0439 \u0437\u0432\u043e\u043d\u043e\u043a");
                    builder.setContentText(updaterLocale.b(service.callType));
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
                com.getcapacitor.c0_2 call = (com.getcapacitor.c0_2) this.argument;
                com.getcapacitor.w_2 data = (com.getcapacitor.w_2) this.extra;
                LocationDeliveryVaultPlugin.runClearIfExact(plugin, call, data);
                return;
            }
            case 16: {
                SmartLocationPlugin smartLocationPlugin = (SmartLocationPlugin) this.target;
                SmartLocationTask locationTask = (SmartLocationTask) this.argument;
                String callbackId = (String) this.extra;
                SmartLocationPlugin.runLocationTask(smartLocationPlugin, locationTask, callbackId);
                return;
            }
            case 15: {
                SmartLocationPlugin plugin = (SmartLocationPlugin) this.argument;
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.target;
                ResultsCallback callback = (ResultsCallback) this.extra;
                SmartLocationPlugin.deliverResults(plugin, atomicBoolean, callback);
                return;
            }
        }
    }
}
