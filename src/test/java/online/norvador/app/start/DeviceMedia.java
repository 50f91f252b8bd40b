package online.norvador.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part in the start for the text-to-speech engine, the speech recognizer, audio devices and
 * the network: Robolectric's shadows are the device here, and these lines drive them as a phone would.
 * The device has a speech recognition service and a microphone, an earpiece and a speaker as audio
 * communication devices, and is online on Wi-Fi.
 *   tts ready LANG...            the TTS engine's initialisation succeeds with those languages (e.g. en-US ru-RU)
 *   tts spoken                   the engine starts, then finishes the utterance it was last given
 *   speech partial|result TEXT   the recognizer (ready, speech begun; ended before a result) gives that text
 *   speech error CODE            the recognizer fails with that SpeechRecognizer error (7 or NO_MATCH)
 *   audiodevice add|remove TYPE  bluetooth, wired, speaker or earpiece is connected or goes
 *   network wifi|cellular|none   the active network changes
 */
final class DeviceMedia {
    private static final List<String> OUTPUTS = List.of("earpiece", "speaker", "wired", "bluetooth");
    private static final int[] TYPES = {AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO};
    private UtteranceProgressListener utteranceListener;   // the app's; the engine reports through it on "tts spoken"
    private String utterance;                              // the utterance the engine was last given
    private SpeechRecognizer heard;                        // the recognizer that has heard speech begin
    private Network active;                                // the network the callbacks were last told of

    /** Sets the device up before the app starts. */
    void prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        shadowOf(audio).addInputDevice(AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build(), false);
        audioDevice("add", "earpiece");
        audioDevice("add", "speaker");
        network("wifi", false);
    }

    /** Plays one script line; false when the line is not one of these. */
    boolean perform(String line) throws Exception {
        String[] parts = line.split("\\s+", 3);
        switch (parts[0]) {
            case "tts": {
                TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
                if ("ready".equals(parts[1])) {
                    for (String tag : parts.length > 2 ? parts[2].split("\\s+") : new String[0]) {
                        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(tag));
                    }
                    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                    // The engine reports progress when the script says it has spoken, not at once.
                    utteranceListener = shadowOf(tts).getUtteranceProgressListener();
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String id) { utterance = id; }
                        @Override public void onDone(String id) {}
                        @Override public void onError(String id) {}
                    });
                } else if ("spoken".equals(parts[1]) && utterance != null) {
                    utteranceListener.onStart(utterance);
                    utteranceListener.onDone(utterance);
                } else {
                    throw new IllegalArgumentException("tts ready LANG... | tts spoken (after a speak)");
                }
                return true;
            }
            case "speech": {
                SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
                if (recognizer == null) throw new IllegalStateException("the app started no recognizer");
                RecognitionListener listener = ReflectionHelpers.getField(
                        ReflectionHelpers.callInstanceMethod(shadowOf(recognizer), "getState"), "recognitionListener");
                if (heard != recognizer) {
                    heard = recognizer;
                    listener.onReadyForSpeech(new Bundle());
                    if (!"error".equals(parts[1])) listener.onBeginningOfSpeech();
                }
                Bundle results = new Bundle();
                results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                        new ArrayList<>(List.of(parts.length > 2 ? parts[2] : "")));
                if ("partial".equals(parts[1])) {
                    listener.onPartialResults(results);
                } else if ("result".equals(parts[1])) {
                    listener.onEndOfSpeech();
                    listener.onResults(results);
                } else {
                    listener.onError(parts[2].matches("\\d+") ? Integer.parseInt(parts[2])
                            : SpeechRecognizer.class.getField("ERROR_" + parts[2].replaceFirst("^ERROR_", "")).getInt(null));
                }
                return true;
            }
            case "audiodevice":
                audioDevice(parts[1], parts[2]);
                return true;
            case "network":
                network(parts[1], true);
                return true;
            default:
                return false;
        }
    }

    /** Connects or disconnects an output, as an output and a communication device with its own id. */
    private void audioDevice(String change, String output) {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        int index = OUTPUTS.indexOf(output);
        if (index < 0) throw new IllegalArgumentException("audiodevice add|remove " + OUTPUTS);
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(TYPES[index]).build();
        ReflectionHelpers.setField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(device, "mPort"), "mHandle"), "mId", index + 1);
        if ("add".equals(change)) {
            shadowOf(audio).addAvailableCommunicationDevice(device, false);
            shadowOf(audio).addOutputDevice(device, true);
        } else {
            shadowOf(audio).removeAvailableCommunicationDevice(device, false);
            shadowOf(audio).removeOutputDevice(device, true);
            // The call's route falls back to the first device left, as the platform picks.
            if (device.equals(audio.getCommunicationDevice())) {
                AudioDeviceInfo fallback = audio.getAvailableCommunicationDevices().isEmpty() ? null
                        : audio.getAvailableCommunicationDevices().get(0);
                if (fallback == null) audio.clearCommunicationDevice(); else audio.setCommunicationDevice(fallback);
                shadowOf(audio).callOnCommunicationDeviceChangedListeners(fallback);
            }
        }
    }

    /** Makes Wi-Fi, cellular or no network the active one, with the callbacks and broadcast Android gives. */
    private void network(String kind, boolean broadcast) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        int type = "wifi".equals(kind) ? ConnectivityManager.TYPE_WIFI
                : "cellular".equals(kind) ? ConnectivityManager.TYPE_MOBILE : -1;
        if (type < 0 && !"none".equals(kind)) throw new IllegalArgumentException("network wifi|cellular|none");
        shadowOf(cm).setNetworkCallbacksEnabled(false);   // the start delivers the callbacks below
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        Network lost = active;
        active = cm.getActiveNetwork();
        NetworkCapabilities caps = null;
        if (active != null) {
            caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(type == ConnectivityManager.TYPE_WIFI
                    ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
            for (int capability : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET,
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
                    NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                    NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED}) {
                shadowOf(caps).addCapability(capability);
            }
            if (type == ConnectivityManager.TYPE_WIFI) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            shadowOf(cm).setNetworkCapabilities(active, caps);
        }
        if (lost != null && lost.equals(active)) return;
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            if (active != null) {
                callback.onAvailable(active);
                callback.onCapabilitiesChanged(active, caps);
            }
            if (lost != null) callback.onLost(lost);
        }
        if (broadcast && (lost != null || active != null)) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, active == null));
        }
    }
}
