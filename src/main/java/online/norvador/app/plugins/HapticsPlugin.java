package online.norvador.app.plugins;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

/**
 * Vibrates for a single duration or a pattern of durations sent by the web layer. The pattern
 * alternates off and on times in milliseconds, starting with an off delay, and plays once.
 */
@CapacitorPlugin(name = "Haptics")
public class HapticsPlugin extends Plugin {
    private static final String TAG = "Haptics";

    /**
     * Combiner of the pattern collection in vibratePattern: appends every entry of the second
     * array to the first.
     */
    public static void vibratePatternHelper(JSONArray target, JSONArray source) {
        for (int i = 0; i < source.length(); i++) {
            target.put(source.opt(i));
        }
    }

    @PluginMethod
    public void vibrate(PluginCall call) {
        Integer duration = call.getInt("duration");
        // createOneShot accepts only a positive duration.
        if (duration == null || duration <= 0) {
            call.reject("duration must be a positive number of milliseconds");
            return;
        }
        Vibrator vibrator = getVibrator();
        if (vibrator == null || !vibrator.hasVibrator()) {
            call.reject("Vibrator not available");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(NotificationSetup.createOneShotVibration(duration));
        } else {
            vibrator.vibrate(duration);
        }
        call.resolve();
    }

    @PluginMethod
    public void vibratePattern(PluginCall call) {
        JSArray input = call.getArray("pattern");
        if (input == null || input.length() == 0) {
            call.reject("pattern must be a non-empty array of durations");
            return;
        }
        long[] pattern;
        try {
            // Each entry is collected as its text, so numbers and numeric strings parse alike.
            JSONArray durations = (JSONArray) input.toList().stream().map(String::valueOf)
                    .collect(new JsonArraySupplier(), new JsonArrayConsumer(0), new JsonArrayConsumer(1));
            pattern = new long[durations.length()];
            for (int i = 0; i < pattern.length; i++) {
                pattern[i] = Long.parseLong(durations.getString(i));
            }
        } catch (Exception e) {
            call.reject("pattern must hold whole numbers of milliseconds");
            return;
        }
        Vibrator vibrator = getVibrator();
        if (vibrator == null || !vibrator.hasVibrator()) {
            call.reject("Vibrator not available");
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The waveform rejects negative times and a pattern that never vibrates.
                vibrator.vibrate(NotificationSetup.createVibrationWaveform(pattern));
            } else {
                // Repeat index -1 plays the pattern once.
                vibrator.vibrate(pattern, -1);
            }
        } catch (IllegalArgumentException e) {
            call.reject("Invalid pattern: " + e.getMessage());
            return;
        }
        Log.i(TAG, "📳 Pattern vibration started");
        call.resolve();
    }

    /** The default vibrator, taken the way the ringing service takes it. */
    private Vibrator getVibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vibratorManager == null ? null : vibratorManager.getDefaultVibrator();
        }
        return (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }
}
