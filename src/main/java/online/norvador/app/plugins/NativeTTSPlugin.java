/*
 * Exposes the Android TextToSpeech engine to the web layer as the "NativeTTS" plugin. load()
 * creates the engine, and the engine later calls onInit(). onInit() tries Russian, records whether
 * it is available, attaches a TtsProgressListener and replays the one speak call that may have
 * been queued while the engine was starting. Before that point, speak() only parks the call in
 * pendingSpeakCall. Afterwards it hands the call to doSpeak(), which sets language, rate, pitch
 * and volume for each utterance. speak, stop, onInit and handleOnDestroy are synchronized, so
 * pendingSpeakCall is only changed under the plugin's lock in those paths.
 */
package online.norvador.app.plugins;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;
import java.util.UUID;

/**
 * Native Text-to-Speech Plugin for Android.
 * Uses the built-in TextToSpeech API for speech synthesis.
 */
@CapacitorPlugin(name = "NativeTTS")
public class NativeTTSPlugin extends Plugin implements TextToSpeech.OnInitListener {

    private static final String TAG = "NativeTTS";
    private TextToSpeech tts;
    private boolean isInitialized = false;
    private boolean isRussianAvailable = false;
    /**
     * Holds at most one speak call that arrived before the engine was ready. Only speak() sets it.
     * onInit() clears it to replay it, and cancelPendingSpeak() clears it to answer it.
     */
    private PluginCall pendingSpeakCall;
    /**
     * Takes the waiting call and clears the field before resolving it, so the same call cannot be
     * answered again later. The call is resolved, not rejected, with success false and cancelled
     * true, so the JS promise still settles.
     */
    private void cancelPendingSpeak() {
        PluginCall pending = pendingSpeakCall;
        pendingSpeakCall = null;
        if (pending == null) return;
        JSObject cancelled = createResult(false, "Speech interrupted");
        cancelled.put("cancelled", true);
        pending.resolve(cancelled);
    }

    /**
     * Shared {success, message} reply shape used by every method here except checkStatus,
     * isSpeaking and the success path of doSpeak.
     */
    private JSObject createResult(boolean success, String message) {
        JSObject result = new JSObject();
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    /** Public so that TtsProgressListener, which is no subclass, can emit "ttsProgress". */
    @Override
    public void notifyListeners(String eventName, JSObject data) {
        super.notifyListeners(eventName, data);
    }

    /**
     * Expects an initialized engine: it is reached only from speak() after the isInitialized
     * check, or from onInit() on success. Empty text is answered with success false before the
     * engine is touched.
     */
    private void doSpeak(PluginCall call) {
        String text = call.getString("text", "");
        float rate = call.getFloat("rate", 1.0f);
        float pitch = call.getFloat("pitch", 1.0f);
        String language = call.getString("language", "ru");
        boolean flush = call.getBoolean("flush", true);

        if (text.isEmpty()) {
            call.resolve(createResult(false, "Empty text"));
            return;
        }

        // Set language for this utterance
        String normalizedLanguage = language == null ? "" : language.trim().replace('_', '-');
        Locale loc = normalizedLanguage.isEmpty() ? null : Locale.forLanguageTag(normalizedLanguage);
        // An empty tag, or one whose language subtag does not parse (forLanguageTag then yields an
        // empty language), falls back to plain Russian.
        if (loc == null || loc.getLanguage().isEmpty()) {
            loc = new Locale("ru");
        }
        int langResult = tts.setLanguage(loc);
        if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            // Retries with the language alone when a regional variant is missing. For example,
            // "pt-BR" unavailable becomes "pt".
            if (!loc.getCountry().isEmpty()) {
                langResult = tts.setLanguage(new Locale(loc.getLanguage().isEmpty() ? "ru" : loc.getLanguage()));
            }
        }
        // If the language is still unavailable, speech goes ahead anyway and the JS caller gets no
        // error. The setting stays on the shared engine for later calls.
        if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.w(TAG, "Language " + loc.toLanguageTag() + " not available, using default");
        }

        tts.setSpeechRate(rate);
        tts.setPitch(pitch);

        String utteranceId = UUID.randomUUID().toString();

        Bundle params = new Bundle();

        // Scale speech volume to the current music stream volume.
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Volume is the music stream's current level over its maximum; 7 of 15 gives about 0.47.
        // It stays at full volume (1.0) when no AudioManager is returned.
        float volume = 1.0f;
        if (audioManager != null) {
            int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volume = (float) curVol / maxVol;
        }
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);

        // flush defaults to true, which drops anything still queued in the engine. With flush
        // false, QUEUE_ADD appends the utterance behind the others.
        int queueMode = flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
        int speakResult = tts.speak(text, queueMode, params, utteranceId);

        // The promise resolves as soon as the engine accepts the utterance, not when speaking
        // ends. The returned utteranceId is the one given to speak(), so it matches the ids the
        // engine passes to the progress listener.
        if (speakResult == TextToSpeech.SUCCESS) {
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("utteranceId", utteranceId);
            call.resolve(result);
            Log.d(TAG, "🔊 Speaking utterance (" + text.length() + " chars)");
        } else {
            call.resolve(createResult(false, "TTS speak failed: " + speakResult));
        }
    }

    /**
     * checkStatus reads the flags set by onInit(). The language comes from the engine's current
     * voice, or the device default locale when there is no voice. If reading it throws, only
     * currentLanguage is set, to "unknown".
     */
    @PluginMethod
    public void checkStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("initialized", isInitialized);
        result.put("russianAvailable", isRussianAvailable);
        if (isInitialized && tts != null) {
            try {
                Locale loc = tts.getVoice() != null ? tts.getVoice().getLocale() : Locale.getDefault();
                result.put("currentLanguage", loc.getLanguage());
                result.put("currentCountry", loc.getCountry());
            } catch (Exception e) {
                result.put("currentLanguage", "unknown");
            }
        }
        call.resolve(result);
    }

    /**
     * Answers any queued speak call first so its promise does not hang, then stops and shuts down
     * the engine.
     */
    @Override
    public synchronized void handleOnDestroy() {
        cancelPendingSpeak();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.handleOnDestroy();
    }

    /**
     * Reports false when the engine object was never created.
     */
    @PluginMethod
    public void isSpeaking(PluginCall call) {
        JSObject result = new JSObject();
        result.put("speaking", tts != null && tts.isSpeaking());
        call.resolve(result);
    }

    /**
     * The TextToSpeech constructor returns at once; onInit() is called later with the result.
     * Until then isInitialized stays false and speak() only queues.
     */
    @Override
    public void load() {
        super.load();
        tts = new TextToSpeech(getContext(), this);
        Log.i(TAG, "✅ NativeTTSPlugin loading...");
    }

    /**
     * On success it tries ru-RU, then plain ru. Any result other than missing data or not
     * supported, such as LANG_COUNTRY_AVAILABLE, counts as Russian being available.
     */
    @Override
    public synchronized void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Try to set Russian
            int langResult = tts.setLanguage(new Locale("ru", "RU"));
            if (langResult == TextToSpeech.LANG_MISSING_DATA
                    || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Try just Russian without country
                langResult = tts.setLanguage(new Locale("ru"));
            }
            isRussianAvailable = (langResult != TextToSpeech.LANG_MISSING_DATA
                    && langResult != TextToSpeech.LANG_NOT_SUPPORTED);
            isInitialized = true;
            Log.i(TAG, "✅ TTS initialized, Russian: " + (isRussianAvailable ? "YES" : "NO"));

            // Registered before the queued call is replayed, so progress for that first utterance
            // is also reported.
            tts.setOnUtteranceProgressListener(new TtsProgressListener(this));

            // Process pending speak call
            PluginCall pending = pendingSpeakCall;
            // The field is cleared before doSpeak() so the replayed call cannot also be answered
            // by a later cancelPendingSpeak().
            if (pending != null) {
                pendingSpeakCall = null;
                doSpeak(pending);
            }
        } else {
            // On failure the queued call is answered as interrupted. Later speak calls keep
            // queuing because isInitialized stays false.
            Log.e(TAG, "❌ TTS initialization failed: " + status);
            isInitialized = false;
            cancelPendingSpeak();
        }
    }

    /**
     * Checks only that the engine object exists. doSpeak() sets the language again from its own
     * "language" argument (default "ru") on every utterance, so this setting lasts only until the
     * next speak.
     */
    @PluginMethod
    public void setLanguage(PluginCall call) {
        String lang = call.getString("language", "ru");
        String country = call.getString("country", "RU");

        if (tts != null) {
            Locale loc = new Locale(lang, country);
            int result = tts.setLanguage(loc);
            boolean ok = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
            call.resolve(createResult(ok, ok ? "Language set" : "Language not available"));
        } else {
            call.resolve(createResult(false, "TTS not initialized"));
        }
    }

    /**
     * While the engine is starting, a newer call replaces an older one, and the older one resolves
     * as cancelled. The queued call is answered only by onInit(), stop() or handleOnDestroy().
     */
    @PluginMethod
    public synchronized void speak(PluginCall call) {
        if (!isInitialized) {
            cancelPendingSpeak();
            pendingSpeakCall = call;
            Log.w(TAG, "TTS not ready, queuing speak request");
            return;
        }

        doSpeak(call);
    }

    /**
     * The queued call is cancelled before the engine is stopped. A missing engine counts as
     * stopped, and an exception from the engine is answered with success false instead of
     * propagating.
     */
    @PluginMethod
    public synchronized void stop(PluginCall call) {
        cancelPendingSpeak();

        boolean stopped;
        try {
            stopped = tts == null || tts.stop() == TextToSpeech.SUCCESS;
            call.resolve(createResult(stopped, stopped ? "Stopped" : "Speech playback stop failed"));
            if (stopped) {
                Log.d(TAG, "⏹️ TTS stopped");
            }
        } catch (RuntimeException e) {
            call.resolve(createResult(false, "Speech playback stop failed"));
            Log.w(TAG, "TTS stop failed");
        }
    }
}
