/*
 * Receives speech-recognizer callbacks for one listen request and turns them into plugin events or
 * a final result. Every handler that acts first checks isActive, so a listener left from an older
 * recognizer session, with a stale call or generation, does nothing. Partial text goes out as
 * voicePartial events tagged with the call's requestId; final results and errors end the request
 * through finishWith, except a missing offline language pack, which triggers an online retry.
 */
package online.norvador.app.plugins;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public final class RecognitionCallback implements RecognitionListener {
    public final VoiceInputPlugin plugin;
    public final PluginCall call;
    public final long generation;

    public RecognitionCallback(VoiceInputPlugin plugin, PluginCall call, long generation) {
        this.plugin = plugin;
        this.call = call;
        this.generation = generation;
    }

    /** True while this callback's call and generation are still the plugin's current ones. */
    public boolean isActive() {
        // Compares by reference: the plugin must still hold this exact call, and its generation
        // counter must not have moved on since this listener was built.
        return call != null
                && VoiceInputPlugin.getActiveCall(plugin) == call
                && generation == VoiceInputPlugin.getRecognizerGeneration(plugin);
    }

    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {
        if (isActive()) plugin.notifyListeners("voiceState", VoiceInputPlugin.stateOf(plugin, "hearing"));
    }
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {
        if (isActive()) plugin.notifyListeners("voiceState", VoiceInputPlugin.stateOf(plugin, "processing"));
    }
    @Override public void onEvent(int eventType, Bundle params) {}

    @Override
    public void onPartialResults(Bundle partialResults) {
        if (!isActive()) return;
        String text = VoiceInputPlugin.extractBestResult(partialResults);
        if (text != null) {
            JSObject evt = new JSObject();
            evt.put("text", text);
            evt.put("requestId", call.getString("requestId", null));
            plugin.notifyListeners("voicePartial", evt);
        }
    }

    @Override
    public void onResults(Bundle results) {
        if (!isActive()) return;
        String text = VoiceInputPlugin.extractBestResult(results);
        // When no text is extracted, finishWith gets null text plus the VOICE_NOTHING_HEARD code.
        VoiceInputPlugin.finishWith(plugin, text, text == null ? "VOICE_NOTHING_HEARD" : null);
    }

    @Override
    public void onError(int error) {
        if (!isActive()) return;
        if (VoiceInputPlugin.isOfflineAttempt(plugin) && VoiceInputPlugin.getActiveCall(plugin) != null
                && (error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                        || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED)) {
            Log.i("VoiceInput", "Offline language pack missing; retrying online");
            // The retry is posted to the plugin's main handler, and the return skips finishWith so
            // the call stays open for the online attempt.
            VoiceInputPlugin.getMainHandler(plugin).post(() -> VoiceInputPlugin.beginOnlineRecognition(plugin));
            return;
        }
        VoiceInputPlugin.finishWith(plugin, null, VoiceInputPlugin.errorCodeOf(error));
    }
}
