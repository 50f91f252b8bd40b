/*
 * Each callback builds a fresh JSObject holding the utterance id and an event name, then sends it
 * through the plugin's notifyListeners. The three handlers differ only in the event string, so the
 * page tells start, done and error apart by that field alone.
 */
package online.norvador.app.plugins;

import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSObject;

/**
 * Re-emits UtteranceProgressListener start/done/error callbacks as
 * "ttsProgress" plugin events.
 */
public final class TtsProgressListener extends UtteranceProgressListener {
    public final NativeTTSPlugin plugin;
    public TtsProgressListener(NativeTTSPlugin plugin) { this.plugin = plugin; }

    @Override
    public void onStart(String utteranceId) {
        // No filtering by utteranceId: every callback produces an event, and the id is passed
        // through unchanged, null included.
        JSObject data = new JSObject();
        data.put("utteranceId", utteranceId);
        data.put("event", "start");
        plugin.notifyListeners("ttsProgress", data);
    }

    @Override
    public void onDone(String utteranceId) {
        JSObject data = new JSObject();
        data.put("utteranceId", utteranceId);
        data.put("event", "done");
        plugin.notifyListeners("ttsProgress", data);
    }

    @Override
    public void onError(String utteranceId) {
        JSObject data = new JSObject();
        data.put("utteranceId", utteranceId);
        data.put("event", "error");
        plugin.notifyListeners("ttsProgress", data);
    }
}
