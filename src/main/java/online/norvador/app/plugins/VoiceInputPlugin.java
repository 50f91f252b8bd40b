/*
 * Runs Android speech recognition for one listen request at a time, resolving that request with
 * the recognized text or rejecting it with a VOICE_* code. The plugin methods only post work to
 * the main looper, so the fields here are read and changed on a single thread. A new listen first
 * settles any current one as VOICE_REPLACED, asks for the microphone permission if needed, then
 * starts a recognizer that prefers offline recognition and arms a 30-second timeout. finish() is
 * the common exit: it clears the timeout, destroys the recognizer and settles the active call. The
 * static helpers expose these private steps to RecognitionCallback, which is built with this
 * plugin.
 */
package online.norvador.app.plugins;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

@CapacitorPlugin(
    name = "VoiceInput",
    permissions = {
        @Permission(alias = "microphone", strings = {"android.permission.RECORD_AUDIO"})
    }
)
public class VoiceInputPlugin extends Plugin {

    private static final String TAG = "VoiceInput";
    private static final long MAX_LISTEN_MS = 30_000L;

    // All work is posted here, which is why the fields below need no locking.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    // The listen call still waiting for a result, or null when idle. Stop and cancel calls are
    // never stored here.
    private PluginCall activeCall;
    private boolean offlineAttempt;
    // Bumped by each releaseRecognizer(), including when no recognizer exists. Each
    // RecognitionCallback is built with the value current after that bump, so its copy stops
    // matching once its recognizer is released. Example: beginRecognition moves 4 to 5, the
    // callback holds 5, and finish() then moves it to 6.
    private long recognizerGeneration;
    private Runnable listenTimeout;
    private String activeLocale;

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", SpeechRecognizer.isRecognitionAvailable(getContext()));
        result.put("requestOwnershipVersion", 1);
        result.put("microphone", getPermissionState("microphone") == PermissionState.GRANTED);
        call.resolve(result);
    }

    @PluginMethod
    public void listen(PluginCall call) {
        mainHandler.post(() -> doListen(call));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        mainHandler.post(() -> doStop(call));
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        mainHandler.post(() -> doCancel(call));
    }

    @Override
    public void handleOnDestroy() {
        mainHandler.post(this::cancelPendingCall);
        super.handleOnDestroy();
    }

    // Validation runs before finish(), so a malformed request or a phone without recognition is
    // rejected without disturbing the request already in progress. A requestId is optional, but
    // when present it must be "voice-" followed by 32 lowercase hex digits.
    private void doListen(PluginCall call) {
        String requestId = call.getString("requestId", null);
        if (requestId != null && !requestId.matches("voice-[a-f0-9]{32}")) {
            call.reject("Invalid voice request", "VOICE_FAILED");
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.reject("Speech recognition is not available on this phone", "VOICE_UNAVAILABLE");
            return;
        }

        // Rejects any previous listen with VOICE_REPLACED and destroys its recognizer before this
        // call takes its place.
        finish(null, "VOICE_REPLACED");
        activeCall = call;

        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // The call stays active while the permission dialog is shown, and the answer arrives
            // in microphonePermissionCallback.
            requestPermissionForAlias("microphone", call, "microphonePermissionCallback");
            return;
        }
        startListening(call);
    }

    @PermissionCallback
    private void microphonePermissionCallback(PluginCall call) {
        mainHandler.post(() -> handleMicrophoneResult(call));
    }

    private void handleMicrophoneResult(PluginCall call) {
        // Ignores the result if a newer listen, a cancel or a stop replaced or cleared this call
        // while the dialog was open.
        if (activeCall != call) return;
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            startListening(call);
            return;
        }
        finish(null, "VOICE_PERMISSION_DENIED");
    }

    // While a recognizer runs, stopListening() only asks it to end, and the listen call is not
    // settled here. With no recognizer, as while the permission dialog is open, the listen call is
    // rejected at once. The stop call itself always resolves.
    private void doStop(PluginCall call) {
        if (!ownsRequest(call)) {
            call.resolve();
            return;
        }
        if (recognizer != null) {
            recognizer.stopListening();
        } else {
            finish(null, "VOICE_CANCELLED");
        }
        call.resolve();
    }

    private void doCancel(PluginCall call) {
        if (!ownsRequest(call)) {
            call.resolve();
            return;
        }
        finish(null, "VOICE_CANCELLED");
        call.resolve();
    }

    // A call without a requestId acts on whatever is active, while one with a requestId acts only
    // if it equals the active call's id. A stop naming a different id is ignored but still
    // resolves.
    private boolean ownsRequest(PluginCall call) {
        String requestId = call.getString("requestId", null);
        if (requestId == null) return true;
        PluginCall active = activeCall;
        return active != null && requestId.equals(active.getString("requestId", null));
    }

    private void cancelPendingCall() {
        finish(null, "VOICE_CANCELLED");
    }

    private void startListening(PluginCall call) {
        if (activeCall != call) return;
        // Only ru-RU and en-US are accepted. Any other language, such as de-DE, falls back to
        // ru-RU.
        String locale = call.getString("language", "ru-RU");
        activeLocale = "ru-RU".equals(locale) || "en-US".equals(locale) ? locale : "ru-RU";

        // The first attempt prefers offline recognition. An online attempt is started through
        // beginOnlineRecognition.
        beginRecognition(true);
        notifyListeners("voiceState", state("listening"));
    }

    private void beginRecognition(boolean offlineAttempt) {
        // Runs before the callback is created, so the callback captures the freshly bumped
        // generation.
        releaseRecognizer();
        this.offlineAttempt = offlineAttempt;
        recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        RecognitionCallback callback = new RecognitionCallback(this, activeCall, recognizerGeneration);
        recognizer.setRecognitionListener(callback);

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, activeLocale);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, offlineAttempt);
        intent.putExtra("calling_package", getContext().getPackageName());

        // Only one timeout is pending at a time, so on a restart the 30 seconds count from the
        // latest attempt.
        if (listenTimeout != null) mainHandler.removeCallbacks(listenTimeout);
        listenTimeout = () -> stopIfActive(callback);
        mainHandler.postDelayed(listenTimeout, MAX_LISTEN_MS);
        recognizer.startListening(intent);
    }

    // Static passthroughs into private steps and state. They do not post to mainHandler, so
    // callers must already be on the main thread.
    public static void runListen(VoiceInputPlugin plugin, PluginCall call) { plugin.doListen(call); }
    public static void handlePermissionResult(VoiceInputPlugin plugin, PluginCall call) { plugin.handleMicrophoneResult(call); }
    public static void runStop(VoiceInputPlugin plugin, PluginCall call) { plugin.doStop(call); }
    public static void runCancel(VoiceInputPlugin plugin, PluginCall call) { plugin.doCancel(call); }
    public static void cancelOnDestroy(VoiceInputPlugin plugin) { plugin.cancelPendingCall(); }
    public static PluginCall getActiveCall(VoiceInputPlugin plugin) { return plugin.activeCall; }
    public static Handler getMainHandler(VoiceInputPlugin plugin) { return plugin.mainHandler; }
    public static long getRecognizerGeneration(VoiceInputPlugin plugin) { return plugin.recognizerGeneration; }
    public static boolean isOfflineAttempt(VoiceInputPlugin plugin) { return plugin.offlineAttempt; }
    public static void beginOnlineRecognition(VoiceInputPlugin plugin) { plugin.beginRecognition(false); }
    public static JSObject stateOf(VoiceInputPlugin plugin, String state) { return plugin.state(state); }
    public static String errorCodeOf(int androidError) { return errorCode(androidError); }
    public static String extractBestResult(Bundle results) { return bestResult(results); }
    public static void stopIfListening(VoiceInputPlugin plugin, RecognitionCallback callback) {
        plugin.stopIfActive(callback);
    }

    /** Public so that RecognitionCallback, which is no subclass, can emit its events. */
    @Override
    public void notifyListeners(String eventName, JSObject data) {
        super.notifyListeners(eventName, data);
    }

    // Does nothing when the callback reports itself inactive or the recognizer is already gone.
    private void stopIfActive(RecognitionCallback callback) {
        // Runs when the listen timeout fires.
        if (callback.isActive() && recognizer != null) recognizer.stopListening();
    }

    public static void finishWith(VoiceInputPlugin plugin, String text, String code) {
        plugin.finish(text, code);
    }

    // Called while idle, it still clears the timeout and bumps the generation but emits no event.
    private void finish(String text, String failureCode) {
        if (listenTimeout != null) {
            mainHandler.removeCallbacks(listenTimeout);
            listenTimeout = null;
        }
        releaseRecognizer();

        PluginCall call = activeCall;
        activeCall = null;
        if (call == null) return;

        if (text != null) {
            JSObject result = new JSObject();
            result.put("text", text);
            result.put("requestId", call.getString("requestId", null));
            call.resolve(result);
        } else {
            call.reject("Voice input ended without text", failureCode);
        }
        // Uses the finished call for the requestId, since activeCall is already null at this
        // point.
        notifyListeners("voiceState", state("idle", call));
    }

    private void releaseRecognizer() {
        recognizerGeneration++;
        if (recognizer == null) return;
        try {
            recognizer.destroy();
        } catch (RuntimeException e) {
            // A failed destroy is logged and the reference is still dropped, so that recognizer is
            // not used again.
            Log.w(TAG, "Recognizer destroy failed");
        }
        recognizer = null;
    }

    private JSObject state(String state) {
        return state(state, activeCall);
    }

    private JSObject state(String state, PluginCall ownerCall) {
        JSObject result = new JSObject();
        result.put("state", state);
        if (ownerCall != null) result.put("requestId", ownerCall.getString("requestId", null));
        return result;
    }

    // Uses only the first candidate, matching EXTRA_MAX_RESULTS of 1, and trims it. Missing or
    // blank results give null, and text over 4000 characters is cut to its first 4000. Example: "
    // hello " gives "hello".
    private static String bestResult(Bundle results) {
        if (results == null) return null;
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches == null || matches.isEmpty()) return null;
        String text = matches.get(0);
        if (text == null) return null;
        text = text.trim();
        if (text.isEmpty()) return null;
        return text.length() > 4000 ? text.substring(0, 4000) : text;
    }

    // Maps Android recognizer errors to the codes the JavaScript side sees. No-match and speech
    // timeout both become VOICE_NOTHING_HEARD, and any unlisted error becomes VOICE_FAILED.
    private static String errorCode(int androidError) {
        switch (androidError) {
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "VOICE_BUSY";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "VOICE_PERMISSION_DENIED";
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "VOICE_NOTHING_HEARD";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "VOICE_NETWORK";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return "VOICE_LANGUAGE";
            default:
                return "VOICE_FAILED";
        }
    }
}
