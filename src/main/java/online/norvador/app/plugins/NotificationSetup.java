/*
 * Static wrappers around Android notification-channel, receiver, audio-focus, vibration and
 * foreground-service calls. Each method makes one platform call or constructor call with fixed
 * arguments, so callers pass only the channel, manager, builder, pattern or intent. No state is
 * kept between calls. The wrapped channel, audio-focus, vibration and foreground-service APIs date
 * from Android API 26, so these methods need that level or later.
 */
package online.norvador.app.plugins;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.VibrationEffect;

public abstract class NotificationSetup {
    public static void setLockscreenPublic(NotificationChannel channel) {
        // VISIBILITY_PUBLIC shows the full notification content on the lock screen.
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
    }

    public static void setBypassDnd(NotificationChannel channel) {
        channel.setBypassDnd(true);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Общие уведомления приложения");
    }

    public static void setLightRed(NotificationChannel channel) {
        channel.setLightColor(android.graphics.Color.RED);
    }

    public static NotificationChannel createSilentLocationChannel() {
        // IMPORTANCE_LOW channels post without sound or heads-up display.
        return new NotificationChannel(
            "background_location_silent_v2",
            "Фоновая геопозиция (без звука)",
            NotificationManager.IMPORTANCE_LOW
        );
    }

    public static NotificationChannel getRoadHelpChannel(NotificationManager nm) {
        // Returns null when no channel with this id exists yet, so callers must check before use.
        return nm.getNotificationChannel("roadhelp_channel");
    }

    public static NotificationChannel createRoadHelpChannel() {
        // IMPORTANCE_HIGH lets notifications on this channel make sound and appear as heads-up.
        return new NotificationChannel(
            "roadhelp_channel",
            "Уведомления Help Car",
            NotificationManager.IMPORTANCE_HIGH
        );
    }

    public static void setLightGreen(NotificationChannel channel) {
        channel.setLightColor(android.graphics.Color.GREEN);
    }

    public static NotificationChannel createIncomingCallsChannel(String name) {
        return new NotificationChannel("incoming_calls", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void enableLightsOn(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void deleteBackgroundLocationChannel(NotificationManager nm) {
        // Removes the channel with id background_location, which is distinct from the silent
        // channel id above.
        nm.deleteNotificationChannel("background_location");
    }

    public static NotificationChannel createCallRingingChannel(String name) {
        return new NotificationChannel(
            "call_ringing_service",
            name,
            NotificationManager.IMPORTANCE_HIGH
        );
    }

    public static NotificationChannel createMissedCallsChannel(String name) {
        return new NotificationChannel("missed_calls", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static Intent registerUnexportedReceiver(
        Context context,
        BroadcastReceiver receiver,
        IntentFilter filter
    ) {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from the receiver. The
        // returned Intent is the current sticky broadcast that matches the filter, or null.
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static AudioFocusRequest.Builder newAudioFocusBuilder() {
        // AUDIOFOCUS_GAIN_TRANSIENT asks for focus for a short interruption. The two builder
        // helpers below return the same builder, so the calls chain before build().
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public static AudioFocusRequest.Builder disableDelayedFocusGain(AudioFocusRequest.Builder builder) {
        return builder.setAcceptsDelayedFocusGain(false);
    }

    public static AudioFocusRequest.Builder enablePauseWhenDucked(AudioFocusRequest.Builder builder) {
        return builder.setWillPauseWhenDucked(true);
    }

    public static void abandonFocus(AudioManager am, AudioFocusRequest requestToRelease) {
        am.abandonAudioFocusRequest(requestToRelease);
    }

    public static VibrationEffect createOneShotVibration(long duration) {
        // DEFAULT_AMPLITUDE leaves the strength to the device; duration is in milliseconds and
        // must be positive, or the platform throws.
        return VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static VibrationEffect createRepeatingWaveform(long[] pattern) {
        // Repeat index 0 loops the whole pattern from its start until the vibration is cancelled.
        return VibrationEffect.createWaveform(pattern, 0);
    }

    public static VibrationEffect createVibrationWaveform(long[] pattern) {
        // Repeat index -1 plays the pattern once; the pattern alternates wait and vibrate
        // durations, starting with a wait.
        return VibrationEffect.createWaveform(pattern, -1);
    }

    public static void startForegroundCompat(Context context, Intent serviceIntent) {
        // The started service must call startForeground within a few seconds, or the system raises
        // an error.
        context.startForegroundService(serviceIntent);
    }

    public static void doNothing() {
    }
}
