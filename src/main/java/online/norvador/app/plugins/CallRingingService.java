/*
 * Runs an unbound service that plays the incoming-call alert: ringtone or fallback tone,
 * vibration, an optional wake lock and a 30-second timeout. onStartCommand accepts START_RINGING
 * only while the push session is active and CallAlertState accepts the call id and presentation
 * epoch, checking both under CallHelper.stateLock; STOP, ANSWER and DECLINE tear everything down.
 * Sound plays only while isRinging, lifecycleAccepted and hasAudioFocus are all true. stopRinging
 * clears those flags first, so pending callbacks and guards see the alert as over, then releases
 * focus, sounds, wake lock and timeout; onDestroy calls it too.
 */
package online.norvador.app.plugins;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import app.dispatch.TaskDispatcher;

public class CallRingingService extends Service {
    public static final String ACTION_START = "START_RINGING";
    public static final String ACTION_STOP = "STOP_RINGING";
    public static final String ACTION_ANSWER = "ANSWER_CALL";
    public static final String ACTION_DECLINE = "DECLINE_CALL";
    
    private static final int CALL_NOTIFICATION_ID = 2001;
    public static final int defaultFlags;
    static {
        defaultFlags = 0;
    }

    /**
     * Ringtone attributes match the usage and content type of the focus request built in
     * requestAudioFocusForRinging.
     */
    public static AudioAttributes buildRingtoneAttributes() {
        // Route the ringtone through the user's ring volume stream.
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    }

    /**
     * Stops the service and cancels the incoming-call notifications.
     */
    public static void stopRingingService(Context context) {
        // Stop the service
        Intent stopIntent = new Intent(context, CallRingingService.class);
        context.stopService(stopIntent);
        
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // stopService leads to onDestroy, which runs stopRinging; both notification ids are
            // then cancelled here directly, 3001 alongside the incoming-call id.
            nm.cancel(CALL_NOTIFICATION_ID);
            nm.cancel(3001);
        }
    }
    
    private static final long TIMEOUT_MS = 30000; // 30 seconds

    public Ringtone ringtone;
    public Vibrator vibrator;
    public AudioManager audioManager;
    public AudioFocusRequest audioFocusRequest;
    public PowerManager.WakeLock wakeLock;
    public ToneGenerator toneGenerator;
    
    /**
     * Main-looper handler shared by the timeout and the 600 ms playback re-check, so both run on
     * the main thread and stopRinging can remove the timeout through it.
     */
    public final Handler handler = new android.os.Handler(Looper.getMainLooper());
    public final AudioFocusListener audioFocusListener = new AudioFocusListener(this);
    
    // Stored caller data for TelecomManager
    public String callerName;
    public String callerId;
    public String callType;
    public String callDisplayName; // Localized caller name for UI
    public boolean isRinging = false;
    public boolean hasAudioFocus = false;
    public boolean hasLegacyAudioFocus = false; // focus held through the pre-O listener API

    /**
     * Second gate for sound alongside isRinging; both are set together when ringing starts and
     * cleared together in stopRinging.
     */
    public boolean lifecycleAccepted = false;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.i("CallRingingService", "📞 CallRingingService created");
        
        // Create the call channel before any notification is posted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel name and description follow the stored notification locale, English or
            // Russian.
            boolean en = PushInstallationHelper.loadNotificationLocale(this).english;
            NotificationChannel channel = NotificationSetup.createCallRingingChannel(en ? "Incoming calls" : "Входящие звонки");
            channel.setDescription(en ? "Notifications for incoming calls" : "Уведомления о входящих звонках");
            channel.setShowBadge(false);
            NotificationSetup.setLightGreen(channel);
            
            NotificationSetup.enableLightsOn(channel);
            NotificationSetup.setLightGreen(channel);
            NotificationSetup.setLockscreenPublic(channel);
            NotificationSetup.setBypassDnd(channel);
            
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent carries no action, so the service stops straight away.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        
        String action = intent.getAction();
        Log.i("CallRingingService", "📞 onStartCommand action: " + action);
        
        if (ACTION_START.equals(action)) {
            // The session check and runPresentation run under one lock, so the session state
            // cannot change between them for any code that also takes CallHelper.stateLock.
            synchronized (CallHelper.stateLock) {
                if (!CallHelper.isSessionActive(PushInstallationHelper.loadInstallationState(this))) {
                    Log.w("CallRingingService", "⏭️ Ringing rejected: push session inactive");
                    stopRinging();
                    stopForeground(true);
                    stopSelf();
                    return START_NOT_STICKY;
                }
                String callId = intent.getStringExtra("call_id");
                // A missing presentation_epoch reads as -1 and is passed to runPresentation
                // unchanged.
                long epoch = intent.getLongExtra("presentation_epoch", -1L);
                final Intent presentationIntent = intent;
                boolean accepted = CallAlertState.instance.runPresentation(
                    callId,
                    epoch,
                    new TaskDispatcher(this, callId, presentationIntent, 13)
                );
                if (!accepted) {
                    Log.w("CallRingingService", "⏭️ Stale ringing-service delivery rejected");
                    // A rejected delivery must not end an alert that is already ringing. Otherwise
                    // stopSelfResult stops the service only if startId is still the latest start
                    // request, so a newer START that arrived meanwhile keeps it alive.
                    if (!isRinging) {
                        stopForeground(true);
                        stopSelfResult(startId);
                    }
                    return START_NOT_STICKY;
                }
            }
        } else if (ACTION_STOP.equals(action) || ACTION_ANSWER.equals(action) || ACTION_DECLINE.equals(action)) {
            // All three actions end the alert in the same way here; nothing in this method treats
            // answer and decline differently.
            Log.i("CallRingingService", "📞 Stopping ringing");
            stopRinging();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        
        // An accepted START also ends here with the service still running; any other action is
        // ignored.
        return START_NOT_STICKY;
    }
    
    private void startRingtoneWithCallkeep(String callerId, String callType, String callerName) {
        // Blocks a second start while ringing, which would otherwise reset the caller fields and
        // stack a second timeout and wake lock.
        if (isRinging) return;
        
        this.callerName = callerName != null ? callerName : "";
        this.callerId = callerId != null ? callerId : "";
        this.callType = callType != null ? callType : "voice";
        
        // Localize caller name using device locale
        callDisplayName = PushInstallationHelper.loadNotificationLocale(this).callerName(this.callerName);

        Log.i("CallRingingService", "🔔 Starting CallKeep-style ringtone");

        // Wake up screen and keep it on during incoming call
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            // cannot call setShowWhenLocked/setTurnScreenOn without a foreground Activity
        } else {
            // Android 12L (S_V2) and later take no wake lock here; below that a bright-screen lock
            // wakes the display for at most 60 seconds.
            @SuppressWarnings("deprecation")
            int wakeFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(wakeFlags, "NorvaDor:IncomingCall");
            wakeLock.acquire(60 * 1000L); // 60 seconds
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Both flags must be true before startRingtone runs, because its guard returns early
        // otherwise.
        isRinging = true;
        lifecycleAccepted = true;

        // Request audio focus for ringtone
        hasAudioFocus = requestAudioFocusForRinging();
        // Without focus the alert continues with vibration only: startRingtone and
        // startFallbackTone both return early while hasAudioFocus is false.
        if (!hasAudioFocus) {
            Log.w("CallRingingService", "⚠️ Could not get audio focus, continuing anyway");
        }

        // Start ringtone + vibration
        startRingtone();
        startVibration();

        // The lambda is kept in timeoutTask so stopRinging can remove it; if nothing stops the
        // alert within 30 s it ends the ringing and the service.
        handler.postDelayed(timeoutTask = () -> {
            Log.i("CallRingingService", "⏱️ Ringing timeout reached");
            stopRinging();
            stopSelf();
        }, TIMEOUT_MS);
    }
    
    private boolean requestAudioFocusForRinging() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is built once and reused, and stopRinging abandons this same object,
            // since the Android 8.0 focus API releases focus by request object.
            if (audioFocusRequest == null) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
                
                // Transient gain without delayed focus, so the result is either granted at once or
                // failed, never delayed.
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build();
            }
            int result = audioManager.requestAudioFocus(audioFocusRequest);
            Log.i("CallRingingService", "📞 Audio focus request result: " + result);
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            // Below Android 8.0 the deprecated listener API is used on the ring stream, and
            // hasLegacyAudioFocus records a grant so stopRinging knows to abandon it.
            @SuppressWarnings("deprecation")
            final int ringtoneFocus = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
            int result = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_RING,
                    ringtoneFocus);
            Log.i("CallRingingService", "📞 Audio focus request result: " + result);
            hasLegacyAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            return hasLegacyAudioFocus;
        }
    }
    
    public final void startRingtone() {
        // Does nothing unless the alert is live with focus and neither sound source exists yet, so
        // repeated calls cannot start a second sound.
        if (!isRinging || !lifecycleAccepted || !hasAudioFocus || ringtone != null || toneGenerator != null) return;
        try {
            // Without a playable ringtone, fall back to a synthesized call tone.
            ringtone = CallHelper.resolveSystemRingtone(this);
            if (ringtone == null) {
                startFallbackTone();
                return;
            }

            ringtone.setAudioAttributes(buildRingtoneAttributes());
            // Looping is only set from Android 9.0; below that the ringtone is not set to loop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.setLooping(true);
            }
            Ringtone startedRingtone = ringtone;
            startedRingtone.play();
            Log.i("CallRingingService", "🔔 Ringtone playback requested at user ring volume");

            // Re-check shortly after start that the ringtone is actually playing.
            handler.postDelayed(() -> {
                // Runs 600 ms later and acts only if the alert is still live with the same
                // ringtone object, so a stop or restart in between makes it a no-op; it
                // re-requests focus and replays once if playback did not start.
                if (isRinging && ringtone == startedRingtone) {
                    hasAudioFocus = requestAudioFocusForRinging();
                    if (!hasAudioFocus) {
                        Log.w("CallRingingService", "⚠️ Ringtone audio focus unavailable; OS audio policy will arbitrate");
                    }
                    if (!startedRingtone.isPlaying()) {
                        Log.w("CallRingingService", "⚠️ Ringtone was not playing after focus request; retrying once");
                        startedRingtone.play();
                    }
                }
            }, 600L);
        } catch (RuntimeException exception) {
            Log.e("CallRingingService", "❌ Failed to start ringtone", exception);
            ringtone = null;
            // After a failure the fallback tone is tried only if focus is still held.
            if (hasAudioFocus) startFallbackTone();
        }
    }


    public final void startFallbackTone() {
        // A non-null toneGenerator means a tone is already on; ringtone is not checked because
        // both callers reach this with ringtone null.
        if (!isRinging || !lifecycleAccepted || !hasAudioFocus || toneGenerator != null) return;
        try {
            // STREAM_RING follows the user's incoming-call volume.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
            // A false result leaves no tone playing, so the generator is released at once and
            // toneGenerator returns to null for a later attempt.
            if (toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE)) {
                Log.i("CallRingingService", "🔔 Fallback call tone started at user volume level");
            } else {
                Log.e("CallRingingService", "❌ Fallback call tone could not be started");
                toneGenerator.release();
                toneGenerator = null;
            }
        } catch (RuntimeException exception) {
            Log.e("CallRingingService", "❌ Failed to start fallback call tone", exception);
            if (toneGenerator != null) { toneGenerator.release(); toneGenerator = null; }
        }
    }

    private void startVibration() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = vibratorManager.getDefaultVibrator();
            } else {
                @SuppressWarnings("deprecation")
                Vibrator defaultVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator = defaultVibrator;
            }
            
            if (vibrator != null && vibrator.hasVibrator()) {
                // CallKeep-style vibration pattern
                long[] VIBRATION_PATTERN = {0L, 1000L, 800L};
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The pattern alternates off and on times starting with off: 0 ms wait, 1000
                    // ms vibrate, 800 ms pause. Repeat index 1 loops from the 1000 ms entry,
                    // giving a 1.8 s on/off cycle until cancel.
                    VibrationEffect effect = VibrationEffect.createWaveform(VIBRATION_PATTERN, 1); // repeat from index 1
                    vibrator.vibrate(effect);
                } else {
                    @SuppressWarnings("deprecation")
                    final int incomingCallPatternRepeat = 1;
                    vibrator.vibrate(VIBRATION_PATTERN, incomingCallPatternRepeat);
                }
                Log.i("CallRingingService", "📳 Vibration started");
            }
        } catch (Exception e) {
            // Vibration failures are logged and ignored, so the ringtone keeps going.
            Log.e("CallRingingService", "❌ Failed to start vibration", e);
        }
    }

    public final void stopRinging() {
        Log.i("CallRingingService", "🔕 Stopping ringtone and vibration");
        // Flags are cleared before any cleanup so the 600 ms re-check and the sound guards treat
        // the alert as over.
        isRinging = false;
        lifecycleAccepted = false;
        
        // Stop vibration
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        
        // Stop ringtone
        stopSounds();

        // Abandon the same request object that was used to gain focus.
        if (audioManager != null) {
            try {
                // The finally block resets focus state even when abandoning throws, so the next
                // alert builds a fresh request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                    NotificationSetup.abandonFocus(audioManager, audioFocusRequest);
                } else if (hasLegacyAudioFocus) {
                    audioManager.abandonAudioFocus(audioFocusListener);
                }
            } catch (RuntimeException exception) {
                Log.w("CallRingingService", "Failed to abandon incoming-call audio focus", exception);
            } finally {
                audioFocusRequest = null;
                hasLegacyAudioFocus = false;
                hasAudioFocus = false;
                audioManager = null;
            }
        }
        
        // Release wake lock
        if (wakeLock != null && wakeLock.isHeld()) {
            // Only a held lock is released and cleared; a lock that already timed out stays
            // referenced until the next ringing start replaces it.
            wakeLock.release();
            wakeLock = null;
        }
        
        // Remove timeout
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    public Runnable timeoutTask;

    public final void stopSounds() {
        // Each sound source is nulled in finally even if stopping throws, which reopens the null
        // checks in startRingtone and startFallbackTone.
        if (ringtone != null) {
            try { ringtone.stop(); }
            catch (RuntimeException exception) { Log.w("CallRingingService", "Failed to stop ringtone", exception); }
            finally { ringtone = null; }
        }
        if (toneGenerator != null) {
            try { toneGenerator.stopTone(); toneGenerator.release(); }
            catch (RuntimeException exception) { Log.w("CallRingingService", "Failed to release fallback call tone", exception); }
            finally { toneGenerator = null; }
        }
    }

    @Override
    public final void onDestroy() {
        // stopRinging runs before super.onDestroy, so sound, focus, wake lock and timeout are
        // released whenever the service goes away, including through stopRingingService.
        stopRinging();
        stopForeground(true);
        super.onDestroy();
        Log.i("CallRingingService", "📞 CallRingingService destroyed");
    }
}
