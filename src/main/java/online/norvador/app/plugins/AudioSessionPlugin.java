/*
 * Exposes call-audio control to the web layer as a Capacitor plugin. When a call session starts,
 * it captures the device's audio state, switches to communication mode and picks an output route;
 * it restores the captured state when the session ends or the plugin is destroyed. On Android 12
 * (S) and later, routing selects a communication device. Older releases toggle speakerphone and
 * Bluetooth SCO instead, tracking the SCO connection through a broadcast receiver and a
 * lock-guarded request flag. Device callbacks, the communication-device listener and the SCO
 * receiver all lead to a snapshot of available and observed outputs, pushed to listeners as
 * "outputsChanged" only while a session is held. Session fields (owner, generation, client
 * contract version, active output) are reset together on release, and the generation lets
 * setOutput and deactivateCallMode ignore requests from an earlier session.
 */
package online.norvador.app.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The methods that change session state, the device-change handlers and getAvailableOutputs are
 * synchronized on this instance, so callbacks and bridge calls see consistent fields; setCategory,
 * setMode and isCallModeActive are not synchronized.
 */
@CapacitorPlugin(name = "AudioSession")
public class AudioSessionPlugin extends Plugin {
    private static final String TAG = "AudioSession";
    /**
     * Highest contract version the plugin speaks. Clients that report at least this value must
     * send the exact session generation to setOutput, and activation reports success for them only
     * with a confirmed route.
     */
    private static final int AUDIO_SESSION_CONTRACT_VERSION = 2;

    /**
     * Mirrors the SCO audio state broadcast into legacyScoConnected. It is registered only below
     * S, and it is also fed the sticky intent at registration, so the first state arrives through
     * the same path.
     */
    private final class LegacyScoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) return;
            int state = intent.getIntExtra(
                    AudioManager.EXTRA_SCO_AUDIO_STATE,
                    AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            // Only CONNECTED counts; a missing extra defaults to DISCONNECTED, and states such as
            // CONNECTING or ERROR also leave the flag false.
            legacyScoConnected = state == AudioManager.SCO_AUDIO_STATE_CONNECTED;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // Re-running device-change handling publishes the new SCO state to listeners, and
                // it drops a Bluetooth route whose SCO device has vanished.
                handleAudioDevicesChanged();
            }
        }
    }

    /**
     * Null until load or a plugin method fetches it; the routing helpers assume it is non-null and
     * are reached only after such a check.
     */
    private AudioManager audioManager;
    /**
     * Public output name ("speaker", "earpiece", "headphones" or "bluetooth") that the session
     * targets or last observed; null when no session is held.
     */
    private String activeOutput;
    /**
     * True when routeToOutput or the latest observed route confirmed that activeOutput is really
     * in effect.
     */
    private boolean activeRouteConfirmed;
    /**
     * Pre-incremented for each new or taken-over session and never reset, so the first session
     * gets 1 and 0 is left to mean "no session".
     */
    private long nextSessionGeneration;
    /**
     * Generation of the held session, or 0 after release; requests carry it back to prove they
     * belong to this session.
     */
    private long activeSessionGeneration;
    private boolean audioDeviceCallbackRegistered;
    /**
     * Null when no listener is registered. It is stored as Object and cast back only after an
     * instanceof check in unregisterCommunicationDeviceChangedListener.
     */
    private Object communicationDeviceChangedListener;
    private boolean legacyScoReceiverRegistered;
    /**
     * Owner string returned by PushInstallationHelper for the held session; an owner of "call" may
     * take over a session held by another owner.
     */
    private String activeSessionOwner;
    private boolean legacyScoConnected;
    /**
     * Either 1 or AUDIO_SESSION_CONTRACT_VERSION; it is set on activation and reset to 1 on
     * release.
     */
    private int activeClientContractVersion = 1;
    /**
     * Holds the captured baseline. Having a baseline is what "session active" means everywhere in
     * this class.
     */
    private final AudioBaselineHolder ownership = new AudioBaselineHolder();
    /**
     * Its enabled flag is true while this plugin has an outstanding startBluetoothSco request.
     * Every read and write happens under its own lock, so each start is paired with at most one
     * stopBluetoothSco.
     */
    private final FlagHolder legacyScoRequestOwnership = new FlagHolder();
    private final BroadcastReceiver legacyScoReceiver = new LegacyScoReceiver();
    /**
     * Any added or removed device goes through the same handling as an SCO state change. Both
     * callbacks run on the main looper given at registration.
     */
    private final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            handleAudioDevicesChanged();
        }
        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            handleAudioDevicesChanged();
        }
    };

    /**
     * Tries getInt first. When that gives no value, it accepts only a raw Long from the call data,
     * for example a generation above Integer.MAX_VALUE; any other type yields null, which callers
     * treat as "no generation sent".
     */
    public static Long readSessionGeneration(PluginCall call) {
        Integer callGeneration = call.getInt("sessionGeneration", null);
        if (callGeneration != null) return callGeneration.longValue();
        Object rawGeneration = call.getData().opt("sessionGeneration");
        return rawGeneration instanceof Long ? (Long) rawGeneration : null;
    }


    /**
     * Snapshots only what restoreBaseline reads. The mode is always taken, plus either the
     * communication device id on S and later (-1 when none is set) or the speakerphone and SCO
     * flags below S; the other branch's fields stay at their defaults.
     */
    private AudioBaseline captureBaseline() {
        boolean speakerphoneOn = false;
        boolean bluetoothScoOn = false;
        int communicationDeviceId = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo communicationDevice = audioManager.getCommunicationDevice();
            if (communicationDevice != null) communicationDeviceId = communicationDevice.getId();
        } else {
            speakerphoneOn = audioManager.isSpeakerphoneOn();
            bluetoothScoOn = audioManager.isBluetoothScoOn();
        }
        return new AudioBaseline(audioManager.getMode(), communicationDeviceId,
                speakerphoneOn, bluetoothScoOn);
    }

    private void restoreBaseline(AudioBaseline baseline) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The plugin's device choice is cleared before the saved mode is applied. The saved
            // device is then reselected only if it is still listed; a device that disappeared is
            // logged and left cleared.
            audioManager.clearCommunicationDevice();
            audioManager.setMode(baseline.mode);
            if (baseline.communicationDeviceId != -1) {
                boolean restored = false;
                for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                    if (device.getId() == baseline.communicationDeviceId) {
                        restored = audioManager.setCommunicationDevice(device);
                        break;
                    }
                }
                if (!restored) {
                    Log.w(TAG, "Previous communication device is no longer available");
                }
            }
        } else {
            // Any SCO request this plugin started is stopped first, so restoring the SCO flag
            // below does not leave a stray SCO link open.
            releaseLegacyScoRequest();
            if (baseline.bluetoothScoOn) {
                // Speakerphone goes off before SCO is enabled; the saved speakerphone flag is
                // applied again after the mode, at the end.
                audioManager.setSpeakerphoneOn(false);
                audioManager.setBluetoothScoOn(true);
            } else {
                audioManager.setBluetoothScoOn(false);
            }
            audioManager.setMode(baseline.mode);
            audioManager.setSpeakerphoneOn(baseline.speakerphoneOn);
        }
    }

    /**
     * Chooses the first route for a new session, in this order: bluetooth, then headphones, then
     * the call-type preference, then speaker, then whatever is listed first. For example, an
     * "audio" call with [earpiece, speaker] gets earpiece, and a "video" call with only [earpiece]
     * gets earpiece through the final fallback.
     */
    private String resolveInitialOutput(String callType) {
        List<String> devices = collectAvailableOutputs();
        if (devices.contains("bluetooth")) return "bluetooth";
        if (devices.contains("headphones")) return "headphones";
        String preferred = "audio".equals(callType) ? "earpiece" : "speaker";
        if (devices.contains(preferred)) return preferred;
        // The isEmpty check keeps devices.get(0) from being reached on an empty list.
        if (devices.contains("speaker") || devices.isEmpty()) return "speaker";
        return devices.get(0);
    }

    /**
     * Maps a device type to one of the four public names, or null for anything else. LE audio
     * headsets and hearing aids count as "bluetooth" only when the flag is set, which callers do
     * for the S+ communication-device list; on the legacy output list they are dropped.
     */
    private String publicOutputForDeviceType(
            int deviceType, boolean requireCommunicationSeparation) {
        switch (deviceType) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "earpiece";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:
                return "speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "headphones";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "bluetooth";
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_HEARING_AID:
                return requireCommunicationSeparation ? "bluetooth" : null;
            default:
                return null;
        }
    }

    /**
     * Adds each name only once, so two speaker-type devices still produce a single "speaker".
     */
    private void addPublicOutput(List<String> outputs,
            int deviceType, boolean requireCommunicationSeparation) {
        String output = publicOutputForDeviceType(deviceType, requireCommunicationSeparation);
        if (output != null && !outputs.contains(output)) outputs.add(output);
    }

    /**
     * Lists the public outputs in device enumeration order, and never returns an empty list:
     * without an AudioManager, or when no device maps to a name, the result is ["speaker"]. S and
     * later list only communication devices; older releases list all output devices.
     */
    private List<String> collectAvailableOutputs() {
        ArrayList<String> outputs = new ArrayList<>();
        if (audioManager == null) {
            outputs.add("speaker");
            return outputs;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                addPublicOutput(outputs, device.getType(), true);
            }
        } else {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                addPublicOutput(outputs, device.getType(), false);
            }
            // Below S, plugged headphones hide the earpiece, so earpiece can then neither be
            // chosen by setOutput nor reported by resolveObservedOutput.
            if (outputs.contains("headphones")) outputs.remove("earpiece");
        }
        if (outputs.isEmpty()) outputs.add("speaker");
        return outputs;
    }

    /**
     * Idempotent: an existing listener or a missing AudioManager returns early. The listener runs
     * on the main executor and only republishes the output snapshot. On failure the field stays
     * null, so a later call can retry.
     */
    private void registerCommunicationDeviceChangedListener() {
        if (communicationDeviceChangedListener != null || audioManager == null) return;
        try {
            AudioManager.OnCommunicationDeviceChangedListener listener =
                    device -> notifyAudioOutputsChanged();
            audioManager.addOnCommunicationDeviceChangedListener(
                    getContext().getMainExecutor(), listener);
            communicationDeviceChangedListener = listener;
        } catch (RuntimeException exception) {
            communicationDeviceChangedListener = null;
            Log.w(TAG, "Communication-device listener unavailable: "
                    + exception.getClass().getSimpleName());
        }
    }

    /**
     * The field is cleared in finally even when removal throws, so a later registration is not
     * blocked.
     */
    private void unregisterCommunicationDeviceChangedListener() {
        if (!(communicationDeviceChangedListener
                instanceof AudioManager.OnCommunicationDeviceChangedListener)) return;
        try {
            audioManager.removeOnCommunicationDeviceChangedListener(
                    (AudioManager.OnCommunicationDeviceChangedListener)
                            communicationDeviceChangedListener);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Communication-device listener cleanup failed: "
                    + exception.getClass().getSimpleName());
        } finally {
            communicationDeviceChangedListener = null;
        }
    }

    /**
     * Registers once, and only below S. registerReceiver returns the current sticky SCO broadcast,
     * if any. Passing it straight to onReceive seeds legacyScoConnected without waiting for the
     * next state change.
     */
    private void registerLegacyScoReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || legacyScoReceiverRegistered) return;
        try {
            IntentFilter filter =
                    new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            Intent stickyState;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                stickyState = NotificationSetup.registerUnexportedReceiver(
                        getContext(), legacyScoReceiver, filter);
            } else {
                //noinspection UnspecifiedRegisterReceiverFlag
                stickyState = getContext().registerReceiver(legacyScoReceiver, filter);
            }
            // The flag is set before the sticky state is processed, so unregisterLegacyScoReceiver
            // still runs if that processing throws.
            legacyScoReceiverRegistered = true;
            if (stickyState != null) legacyScoReceiver.onReceive(getContext(), stickyState);
        } catch (RuntimeException exception) {
            legacyScoReceiverRegistered = false;
            Log.w(TAG, "Legacy SCO receiver unavailable: "
                    + exception.getClass().getSimpleName());
        }
    }

    /**
     * The flag is cleared in finally, so a failed unregister does not stop a later registration.
     */
    private void unregisterLegacyScoReceiver() {
        if (!legacyScoReceiverRegistered) return;
        try {
            getContext().unregisterReceiver(legacyScoReceiver);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Legacy SCO receiver cleanup failed: "
                    + exception.getClass().getSimpleName());
        } finally {
            legacyScoReceiverRegistered = false;
        }
    }

    /**
     * Static entry that runs the same device-change handling as the audio-device callback.
     */
    public static void triggerAudioDevicesChanged(AudioSessionPlugin plugin) {
        plugin.handleAudioDevicesChanged();
    }

    /**
     * Static entry that ignores the device argument and just republishes the output snapshot.
     */
    public static void onCommunicationDeviceChanged(AudioSessionPlugin plugin, AudioDeviceInfo device) {
        plugin.notifyAudioOutputsChanged();
    }

    /**
     * Turns SCO routing off, then stops the SCO link only if this plugin started it.
     */
    private void stopLegacyBluetoothSco() {
        audioManager.setBluetoothScoOn(false);
        releaseLegacyScoRequest();
    }

    /**
     * The flag is tested and cleared under the lock, but stopBluetoothSco runs outside it; because
     * the flag is cleared first, concurrent callers issue at most one stop per start.
     */
    private void releaseLegacyScoRequest() {
        synchronized (legacyScoRequestOwnership) {
            if (!legacyScoRequestOwnership.enabled) return;
            legacyScoRequestOwnership.enabled = false;
        }
        audioManager.stopBluetoothSco();
    }

    /**
     * Checks the legacy output list for SCO devices ("bluetooth") or wired and USB headsets
     * ("headphones"). Any other name always gives false, and LE audio devices do not count here.
     */
    private boolean hasLegacyOutput(String output) {
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if ("bluetooth".equals(output) && type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;
            if ("headphones".equals(output) && (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET)) return true;
        }
        return false;
    }

    /**
     * Each registration is guarded by its own flag or field, so repeated calls register once. A
     * failed callback registration is logged and leaves its flag false, so a later call can retry.
     */
    private void registerAudioRouteCallbacks() {
        if (audioManager == null) return;
        if (!audioDeviceCallbackRegistered) {
            try {
                audioManager.registerAudioDeviceCallback(
                        audioDeviceCallback, new Handler(Looper.getMainLooper()));
                audioDeviceCallbackRegistered = true;
            } catch (RuntimeException exception) {
                Log.w(TAG, "Audio-device callback unavailable: "
                        + exception.getClass().getSimpleName());
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerCommunicationDeviceChangedListener();
        }
    }

    /**
     * The listener is removed first, independent of the callback flag; the callback flag is
     * cleared in finally even if removal throws.
     */
    private void unregisterAudioRouteCallbacks() {
        if (audioManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            unregisterCommunicationDeviceChangedListener();
        }
        if (!audioDeviceCallbackRegistered) return;
        try {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Audio-device callback cleanup failed: "
                    + exception.getClass().getSimpleName());
        } finally {
            audioDeviceCallbackRegistered = false;
        }
    }

    /**
     * Unlike publicOutputForDeviceType, this counts LE audio headsets and hearing aids as
     * "bluetooth" unconditionally; an unknown name matches nothing.
     */
    private boolean matchesRequestedOutput(String output, int deviceType) {
        switch (output) {
            case "speaker":
                return deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        || deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE;
            case "earpiece":
                return deviceType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            case "headphones":
                return deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || deviceType == AudioDeviceInfo.TYPE_USB_HEADSET;
            case "bluetooth":
                return deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || deviceType == AudioDeviceInfo.TYPE_BLE_HEADSET
                        || deviceType == AudioDeviceInfo.TYPE_HEARING_AID;
            default:
                return false;
        }
    }

    /**
     * Returns true only when the requested route is confirmed, not merely requested. Callers pass
     * one of the four public names; anything else returns false.
     */
    private boolean routeToOutput(String output) {
        boolean speakerOutput = "speaker".equals(output);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo preferredDevice = null;
            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                if (!matchesRequestedOutput(output, device.getType())) continue;
                if (preferredDevice == null) {
                    preferredDevice = device;
                    continue;
                }

                int candidateType = device.getType();
                int currentType = preferredDevice.getType();
                // Among several speaker matches, TYPE_BUILTIN_SPEAKER wins over
                // TYPE_BUILTIN_SPEAKER_SAFE; otherwise the first match is kept. Example: the list
                // [SPEAKER_SAFE, SPEAKER] selects the second entry.
                if (candidateType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        && currentType != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    preferredDevice = device;
                }
            }

            boolean exactDeviceFound = preferredDevice != null;
            AudioDeviceInfo activeDevice = audioManager.getCommunicationDevice();
            // If the chosen device is already the communication device, the method returns true
            // without calling setCommunicationDevice again.
            if (exactDeviceFound && activeDevice != null
                    && activeDevice.getId() == preferredDevice.getId()) {
                return true;
            }

            boolean routeApplied = false;
            if (exactDeviceFound) {
                routeApplied = audioManager.setCommunicationDevice(preferredDevice);
                Log.i(TAG, "🔊 setCommunicationDevice(" + output + ", type "
                        + preferredDevice.getType() + ") result: " + routeApplied);
            }
            // The device is read back after setting, and success needs all three conditions.
            // Example: setCommunicationDevice returns true but the current device reports an
            // earpiece type for a "speaker" request, so the result is false.
            AudioDeviceInfo selectedDevice = audioManager.getCommunicationDevice();
            boolean selectedOutputMatchesRequest = selectedDevice != null
                    && matchesRequestedOutput(output, selectedDevice.getType());
            return exactDeviceFound && routeApplied && selectedOutputMatchesRequest;
        }

        // Earpiece means speakerphone off. SCO is stopped first so it cannot keep holding the
        // route, and success is judged by reading the speakerphone state back.
        if ("speaker".equals(output) || "earpiece".equals(output)) {
            stopLegacyBluetoothSco();
            audioManager.setSpeakerphoneOn(speakerOutput);
            return speakerOutput == audioManager.isSpeakerphoneOn();
        }

        if ("headphones".equals(output)) {
            // A headphones request fails without touching any state when no wired or USB headset
            // is listed.
            if (!hasLegacyOutput(output)) return false;
            stopLegacyBluetoothSco();
            audioManager.setSpeakerphoneOn(false);
            return !audioManager.isSpeakerphoneOn();
        }
        // Confirmation also needs legacyScoConnected, which only the receiver sets. Until
        // CONNECTED arrives the method returns false, and setOutput may report the route as
        // pending.
        if ("bluetooth".equals(output)) {
            boolean bluetoothPresent = hasLegacyOutput(output);
            if (!bluetoothPresent) return false;
            audioManager.setSpeakerphoneOn(false);
            if (!audioManager.isBluetoothScoOn()) {
                // Only the first request starts SCO; later ones reuse the pending request
                boolean scoRequested;
                synchronized (legacyScoRequestOwnership) {
                    scoRequested = !legacyScoRequestOwnership.enabled;
                    if (scoRequested) {
                        legacyScoRequestOwnership.enabled = true;
                    }
                }
                if (scoRequested) {
                    try {
                        audioManager.startBluetoothSco();
                    } catch (RuntimeException exception) {
                        synchronized (legacyScoRequestOwnership) {
                            if (legacyScoRequestOwnership.enabled) {
                                legacyScoRequestOwnership.enabled = false;
                            }
                        }
                        throw exception;
                    }
                }
            }
            audioManager.setBluetoothScoOn(true);
            boolean speakerDisabled = !audioManager.isSpeakerphoneOn();
            return bluetoothPresent && speakerDisabled
                    && legacyScoConnected && audioManager.isBluetoothScoOn();
        }
        return false;
    }

    /**
     * Reports the route actually in effect, or null when there is no session or the route cannot
     * be told. On S and later it maps the current communication device, where LE audio and hearing
     * aids count as bluetooth. Below S the precedence is a connected SCO link, then speakerphone,
     * then headphones, earpiece and speaker by presence in availableOutputs.
     */
    private String resolveObservedOutput(List<String> availableOutputs) {
        if (audioManager == null) return null;
        if (!ownership.hasBaseline()) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo communicationDevice = audioManager.getCommunicationDevice();
            return communicationDevice == null ? null : publicOutputForDeviceType(
                    communicationDevice.getType(), true);
        }

        boolean bluetoothAvailable = hasLegacyOutput("bluetooth");
        if ("bluetooth".equals(activeOutput)) {
            boolean scoConnected = legacyScoConnected;
            boolean scoRequested;
            synchronized (legacyScoRequestOwnership) {
                scoRequested = legacyScoRequestOwnership.enabled;
            }
            // SCO was requested but is not connected yet, so the route is still unknown
            if (bluetoothAvailable && !scoConnected && scoRequested) return null;
        }
        // Bluetooth is reported only when an SCO device is listed, the receiver has seen CONNECTED
        // and SCO routing is on.
        if (bluetoothAvailable && legacyScoConnected
                && audioManager.isBluetoothScoOn()) return "bluetooth";
        if (audioManager.isSpeakerphoneOn()) return "speaker";
        if (availableOutputs.contains("headphones")) return "headphones";
        if (availableOutputs.contains("earpiece")) return "earpiece";
        return availableOutputs.contains("speaker") ? "speaker" : null;
    }

    /**
     * Does nothing without a session. Snapshot failures are logged rather than thrown, so the
     * main-thread callbacks never propagate them. Building the snapshot also updates activeOutput
     * and activeRouteConfirmed.
     */
    private synchronized void notifyAudioOutputsChanged() {
        if (!ownership.hasBaseline()) return;
        try {
            notifyListeners("outputsChanged", createAvailableOutputsResult());
        } catch (RuntimeException exception) {
            Log.w(TAG, "Audio-output snapshot unavailable: " + exception.getClass().getSimpleName());
        }
    }

    /**
     * Below S, when the session targets bluetooth and no SCO device is left, the connection is
     * marked lost and this plugin's SCO request is stopped before the snapshot is published.
     */
    private synchronized void handleAudioDevicesChanged() {
        if (audioManager == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && ownership.hasBaseline()
                && "bluetooth".equals(activeOutput) && !hasLegacyOutput("bluetooth")) {
            legacyScoConnected = false;
            stopLegacyBluetoothSco();
        }
        notifyAudioOutputsChanged();
    }

    /**
     * Builds the setOutput response. outputRouted repeats routeConfirmed, and modeConfigured is
     * read live from the AudioManager rather than passed in. sessionGenerationRequired tells the
     * client whether setOutput will demand the exact generation.
     */
    private JSObject createOutputResult(
            boolean success, String message, String requestedOutput,
            boolean routeConfirmed, boolean routePending) {
        JSObject result = createResult(success, message);
        result.put("output", requestedOutput);
        result.put("routeConfirmed", routeConfirmed);
        result.put("outputRouted", routeConfirmed);
        result.put("routePending", routePending);
        result.put("modeConfigured", ownership.hasBaseline() && audioManager != null
                                     && audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION);
        result.put("playbackFocusOwner", "chromium");
        result.put("audioSessionContractVersion", AUDIO_SESSION_CONTRACT_VERSION);
        result.put("clientAudioSessionContractVersion", activeClientContractVersion);
        result.put("sessionGenerationRequired",
                activeClientContractVersion >= AUDIO_SESSION_CONTRACT_VERSION);
        result.put("sessionGeneration", activeSessionGeneration);
        return result;
    }

    /**
     * Also works with no session, giving active false, output null and both route flags false.
     * With a session, a non-null observation replaces activeOutput; a null observation keeps the
     * target but marks it unconfirmed.
     */
    private JSObject createAvailableOutputsResult() {
        List<String> outputs = collectAvailableOutputs();
        String routedOutput = resolveObservedOutput(outputs);
        if (ownership.hasBaseline()) {
            if (routedOutput != null) activeOutput = routedOutput;
            activeRouteConfirmed = routedOutput != null;
        }
        JSObject result = new JSObject();
        result.put("audioSessionOwnerContractVersion", 1);
        result.put("sessionOwner", activeSessionOwner);
        result.put("outputs", new JSONArray(outputs));
        result.put("output", routedOutput);
        result.put("routeConfirmed", ownership.hasBaseline() && routedOutput != null);
        // Example: below S, bluetooth was requested and SCO is still connecting, so output is
        // null, activeOutput stays "bluetooth" and routePending is true.
        result.put("routePending", ownership.hasBaseline()
                                   && routedOutput == null && activeOutput != null);
        result.put("active", ownership.hasBaseline());
        result.put("sessionGeneration", activeSessionGeneration);
        return result;
    }

    /**
     * Builds the activateCallMode response. Unlike createOutputResult, it takes modeConfigured
     * from the caller, so a failed activation can report false after release.
     */
    private JSObject createAudioSessionResult(
            boolean success, String message, String requestedOutput, boolean routeConfirmed,
            boolean modeConfigured, boolean routePending) {
        JSObject result = createResult(success, message);
        result.put("audioSessionOwnerContractVersion", 1);
        result.put("sessionOwner", activeSessionOwner);
        result.put("output", requestedOutput);
        result.put("routeConfirmed", routeConfirmed);
        result.put("outputRouted", routeConfirmed);
        result.put("modeConfigured", modeConfigured);
        result.put("routePending", routePending);
        result.put("playbackFocusOwner", "chromium");
        result.put("audioSessionContractVersion", AUDIO_SESSION_CONTRACT_VERSION);
        result.put("clientAudioSessionContractVersion", activeClientContractVersion);
        result.put("sessionGenerationRequired",
                activeClientContractVersion >= AUDIO_SESSION_CONTRACT_VERSION);
        result.put("sessionGeneration", activeSessionGeneration);
        return result;
    }

    /**
     * The baseline is taken and cleared under the holder's lock, so only one caller restores it; a
     * second call returns false. Session fields are reset even when the restore throws, and the
     * failure is then rethrown wrapped, so callers reject with the session already gone.
     */
    private boolean releaseOwnedAudioSession() {
        final AudioBaseline baseline;
        synchronized (ownership) {
            baseline = ownership.baseline;
            ownership.baseline = null;
        }
        if (baseline == null) return false;
        Exception restoreFailure = null;
        try { restoreBaseline(baseline); }
        catch (Exception exception) { restoreFailure = exception; }

        activeOutput = null;
        activeRouteConfirmed = false;
        activeSessionGeneration = 0;
        activeSessionOwner = null;
        activeClientContractVersion = 1;
        if (restoreFailure != null) {
            throw new IllegalStateException(
                    "Could not fully restore the audio session", restoreFailure);
        }
        return true;
    }

    private JSObject createResult(boolean success, String message) {
        JSObject result = new JSObject();
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    /**
     * Fetches the AudioManager from the application context, then registers the SCO receiver
     * (below S only) and the route callbacks; notifications stay silent until a session holds a
     * baseline.
     */
    @Override
    public void load() {
        audioManager = getApplicationAudioManager();
        registerLegacyScoReceiver();
        registerAudioRouteCallbacks();
        Log.i(TAG, "✅ AudioSessionPlugin loaded");
    }

    private AudioManager getApplicationAudioManager() {
        return (AudioManager) getContext().getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Set audio category
     */
    @PluginMethod
    public void setCategory(PluginCall call) {
        // The category is only echoed back; no audio state changes on Android.
        String category = call.getString("category", "playAndRecord");
        call.resolve(createResult(true, "Category set: " + category));
    }

    /**
     * Set audio mode
     */
    @PluginMethod
    public void setMode(PluginCall call) {
        // Sets the mode directly, outside session bookkeeping: the baseline and generation are
        // untouched, and a later deactivation still restores the mode captured at activation.
        String mode = call.getString("mode", "voiceChat");

        try {
            if (audioManager == null) {
                audioManager = getApplicationAudioManager();
            }

            int audioMode;
            switch (mode) {
                case "videoChat":
                case "voiceChat":
                    audioMode = AudioManager.MODE_IN_COMMUNICATION;
                    break;
                case "ringtone":
                    audioMode = AudioManager.MODE_RINGTONE;
                    break;
                case "playback":
                    audioMode = AudioManager.MODE_NORMAL;
                    break;
                // Unknown mode names fall back to MODE_NORMAL, the same as "playback".
                default:
                    audioMode = AudioManager.MODE_NORMAL;
            }

            audioManager.setMode(audioMode);
            Log.i(TAG, "🔊 Audio mode set to: " + mode + " (" + audioMode + ")");
            call.resolve(createResult(true, "Mode set: " + mode));

        } catch (Exception e) {
            Log.e(TAG, "❌ Error setting mode: " + e.getMessage());
            call.reject("Failed to set mode: " + e.getMessage());
        }
    }

    /**
     * Activate call mode - set audio to communication mode
     */
    @PluginMethod
    public synchronized void activateCallMode(PluginCall call) {
        String sessionOwner;
        try {
            // The raw owner is passed through PushInstallationHelper; an owner it rejects with
            // IllegalArgumentException ends the call with a rejection.
            sessionOwner = PushInstallationHelper.resolveAudioSessionOwner(call.getString("sessionOwner", null));
        } catch (IllegalArgumentException exception) {
            call.reject("Invalid audio session owner");
            return;
        }
        try {
            // While a session is held by a different owner, the request is refused unless its
            // owner is "call". The refusal resolves with success false rather than rejecting.
            if (ownership.hasBaseline() && activeSessionOwner != null
                    && !activeSessionOwner.equals(sessionOwner)
                    && !"call".equals(sessionOwner)) {
                call.resolve(createAudioSessionResult(false,
                        "Audio belongs to another session", activeOutput,
                        false, false, false));
                return;
            }
            Integer requestedContractVersion =
                    call.getInt("clientAudioSessionContractVersion", 1);
            // Clamps the client's version to 1 or AUDIO_SESSION_CONTRACT_VERSION. For example, 5
            // becomes 2, while 1, 0, a missing value or a non-integer value becomes 1.
            int effectiveContractVersion =
                    requestedContractVersion != null
                    && requestedContractVersion >= AUDIO_SESSION_CONTRACT_VERSION
                            ? AUDIO_SESSION_CONTRACT_VERSION
                            : 1;
            if (audioManager == null) {
                audioManager = getApplicationAudioManager();
            }
            if (audioManager == null) {
                call.reject("AudioManager is unavailable");
                return;
            }

            // The baseline is captured before any change. If the holder already has one, the
            // original is kept, so deactivation returns to the state from before the first
            // activation.
            AudioBaseline captured = captureBaseline();
            if (!ownership.trySetBaseline(captured)) {
                // Takeover by a different owner starts a new generation, which makes the old
                // owner's setOutput and deactivateCallMode stale, and re-routes for the new call
                // type; a repeat from the same owner keeps its generation and route.
                if (activeSessionOwner != null && !activeSessionOwner.equals(sessionOwner)) {
                    activeSessionGeneration = ++nextSessionGeneration;
                    activeOutput = resolveInitialOutput(call.getString("callType", null));
                    activeRouteConfirmed = routeToOutput(activeOutput);
                }
                activeSessionOwner = sessionOwner;
                // On re-activation the contract version can only be raised, never lowered.
                if (effectiveContractVersion >= AUDIO_SESSION_CONTRACT_VERSION) {
                    activeClientContractVersion = effectiveContractVersion;
                }
                Log.i(TAG, "🔊 Call mode already owned; keeping original audio baseline");
                boolean active = audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
                boolean routeActive = activeRouteConfirmed;
                boolean modeConfigured = active;
                boolean routePending = active && !routeActive;
                // Example: a version-1 client whose route is still pending gets success true with
                // routePending true, while a version-2 client in the same state gets success false
                // and the pending message.
                boolean success = active
                        && (activeClientContractVersion < AUDIO_SESSION_CONTRACT_VERSION
                                || routeActive);
                String message = success ? "Call mode already activated"
                        : "Call audio route is pending playback";
                call.resolve(createAudioSessionResult(success, message, activeOutput,
                        routeActive, modeConfigured, routePending));
                return;
            }

            // A fresh session always gets a generation no earlier session used, because the
            // counter is never reset.
            activeSessionGeneration = ++nextSessionGeneration;
            activeSessionOwner = sessionOwner;
            activeClientContractVersion = effectiveContractVersion;
            Log.i(TAG, "🔊 Activating call mode from audio mode: " + captured.mode);

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            Log.i(TAG, "🔊 Set MODE_IN_COMMUNICATION");

            // The mode is read back, because the request alone does not prove that it was applied.
            boolean modeConfigured = audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
            String requestedOutput = resolveInitialOutput(call.getString("callType", null));
            boolean routeApplied = routeToOutput(requestedOutput);
            boolean routePending = modeConfigured && !routeApplied;
            activeOutput = requestedOutput;
            activeRouteConfirmed = routeApplied;
            boolean success = modeConfigured
                    && (activeClientContractVersion < AUDIO_SESSION_CONTRACT_VERSION
                            || routeApplied);

            // When the mode did not take, the baseline is restored and the session fields cleared,
            // so the result carries generation 0; the call resolves with success false instead of
            // rejecting.
            if (!modeConfigured) {
                releaseOwnedAudioSession();
                call.resolve(createAudioSessionResult(false,
                        "MODE_IN_COMMUNICATION was not applied", requestedOutput,
                        false, false, false));
                return;
            }
            String message = routeApplied ? "Call mode activated"
                    : "Call audio output route is pending playback";

            if (routeApplied) {
                Log.i(TAG, "✅ Call mode activated. Final mode: " + audioManager.getMode());
            }
            call.resolve(createAudioSessionResult(success, message, requestedOutput,
                    routeApplied, modeConfigured, routePending));

        } catch (Exception e) {
            // After any failure, the held baseline is released so the device is not left in
            // communication mode; a restore failure is attached to the original exception as
            // suppressed.
            if (ownership.hasBaseline()) {
                try {
                    releaseOwnedAudioSession();
                } catch (Exception recoveryError) {
                    e.addSuppressed(recoveryError);
                }
            }
            Log.e(TAG, "❌ Error activating call mode: " + e.getMessage());
            call.reject("Failed to activate call mode: " + e.getMessage());
        }
    }

    /**
     * Deactivate call mode - restore previous audio mode
     */
    @PluginMethod
    public synchronized void deactivateCallMode(PluginCall call) {
        // Idempotent: with no AudioManager or no session, the call still resolves as success.
        try {
            if (audioManager == null) {
                call.resolve(createResult(true, "Already deactivated"));
                return;
            }
            if (!ownership.hasBaseline()) {
                call.resolve(createResult(true, "Already deactivated"));
                return;
            }
            Long requestedGeneration = readSessionGeneration(call);
            // A missing, zero or negative generation matches any session; this lenient rule
            // applies to every contract version. Example: with generation 3 active, a request for
            // 2 is stale and leaves the session in place.
            boolean explicitGenerationMatches =
                    requestedGeneration == null
                            || requestedGeneration <= 0L
                            || requestedGeneration == activeSessionGeneration;
            if (!explicitGenerationMatches) {
                call.resolve(createResult(
                        false, "Stale audio-session deactivation ignored"));
                return;
            }

            Log.i(TAG, "🔊 Deactivating call mode");
            // If restoring throws, the call is rejected, but the session fields have already been
            // cleared.
            releaseOwnedAudioSession();
            Log.i(TAG, "✅ Call mode deactivated");
            call.resolve(createResult(true, "Call mode deactivated"));

        } catch (Exception e) {
            Log.e(TAG, "❌ Error deactivating call mode: " + e.getMessage());
            call.reject("Failed to deactivate call mode: " + e.getMessage());
        }
    }

    @Override
    public synchronized void handleOnResume() {
        super.handleOnResume();
        notifyAudioOutputsChanged();
    }

    @Override
    public synchronized void handleOnDestroy() {
        // The finally block removes the callbacks and the receiver and calls the superclass even
        // when releasing the session throws.
        try {
            if (audioManager != null && ownership.hasBaseline()) {
                releaseOwnedAudioSession();
                Log.i(TAG, "🔊 Call audio ownership released with plugin lifecycle");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error releasing call audio on plugin destroy: " + e.getMessage());
        } finally {
            unregisterAudioRouteCallbacks();
            unregisterLegacyScoReceiver();
            super.handleOnDestroy();
        }
    }

    /**
     * Check if call mode is active
     */
    @PluginMethod
    public void isCallModeActive(PluginCall call) {
        // Reads only cached fields. Here routePending depends on activeRouteConfirmed alone,
        // whereas the outputs snapshot also requires a non-null activeOutput.
        JSObject result = new JSObject();
        result.put("active", ownership.hasBaseline());
        result.put("mode", audioManager != null ? audioManager.getMode() : -1);
        result.put("output", activeOutput);
        result.put("routeConfirmed", activeRouteConfirmed);
        result.put("routePending", ownership.hasBaseline() && !activeRouteConfirmed);
        result.put("modeConfigured", ownership.hasBaseline() && audioManager != null
                                   && audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION);
        result.put("playbackFocusOwner", "chromium");
        result.put("audioSessionContractVersion", AUDIO_SESSION_CONTRACT_VERSION);
        result.put("sessionGeneration", activeSessionGeneration);
        call.resolve(result);
    }

    @PluginMethod
    public synchronized void getAvailableOutputs(PluginCall call) {
        try {
            if (audioManager == null) {
                audioManager = getApplicationAudioManager();
            }
            call.resolve(createAvailableOutputsResult());
        } catch (Exception e) {
            Log.e(TAG, "❌ Error getting outputs: " + e.getMessage());
            JSObject result = new JSObject();
            List<String> fallbackOutputs = new ArrayList<>();
            fallbackOutputs.add("speaker");
            result.put("outputs", new JSONArray(fallbackOutputs));
            result.put("output", null);
            result.put("routeConfirmed", false);
            result.put("routePending", false);
            result.put("sessionGeneration", activeSessionGeneration);
            call.resolve(result);
        }
    }

    @PluginMethod
    public synchronized void setOutput(PluginCall call) {
        // A missing output defaults to "speaker"; names are validated before any audio state is
        // touched.
        String requestedOutput = call.getString("output", "speaker");
        Long requestedGeneration = readSessionGeneration(call);
        String output = requestedOutput;

        if (!"speaker".equals(output)
                && !"earpiece".equals(output)
                && !"bluetooth".equals(output)
                && !"headphones".equals(output)) {
            call.resolve(createOutputResult(false, "Unsupported audio output: " + output,
                    requestedOutput, false, false));
            return;
        }

        try {
            if (audioManager == null) {
                audioManager = getApplicationAudioManager();
            }
            if (audioManager == null) {
                call.resolve(createOutputResult(false, "Audio service is unavailable",
                        requestedOutput, false, false));
                return;
            }
            // Routing is refused without a session, so setOutput never captures or changes a
            // baseline.
            if (!ownership.hasBaseline()) {
                call.resolve(createOutputResult(false, "Stale or inactive call audio session",
                        requestedOutput, false, false));
                return;
            }
            // Newer clients must send the current generation; older ones may omit it
            boolean explicitGenerationMatches =
                    activeSessionGeneration > 0L
                            && (activeClientContractVersion
                                            >= AUDIO_SESSION_CONTRACT_VERSION
                                    ? requestedGeneration != null
                                            && requestedGeneration.longValue()
                                            == activeSessionGeneration
                                    : requestedGeneration == null
                                            || requestedGeneration.longValue() <= 0L
                                            || requestedGeneration.longValue()
                                            == activeSessionGeneration);
            // Example with generation 4 active: a version-2 client must send exactly 4, so a
            // missing value is stale; a version-1 client passes with 4, 0 or no value, but 3 is
            // stale.
            if (!explicitGenerationMatches) {
                call.resolve(createOutputResult(false, "Stale or inactive call audio session",
                        requestedOutput, false, false));
                return;
            }

            // The output must be listed right now; below S this rejects "earpiece" while
            // headphones are plugged in.
            if (!collectAvailableOutputs().contains(output)) {
                call.resolve(createOutputResult(
                        false, "Requested audio output is unavailable",
                        requestedOutput, false, false));
                return;
            }
            Log.i(TAG, "🔊 Setting audio output to: " + output);
            // The observed route is captured before routing, so routeChanged can compare against
            // it.
            String previousOutput = resolveObservedOutput(collectAvailableOutputs());
            boolean routeApplied = routeToOutput(output);
            boolean routePending = false;
            // A legacy Bluetooth request counts as pending when the SCO device is present, not yet
            // connected, and this plugin's start request is still outstanding.
            if (!routeApplied
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    && "bluetooth".equals(output)) {
                boolean bluetoothPresent = hasLegacyOutput("bluetooth");
                boolean scoConnected = legacyScoConnected;
                synchronized (legacyScoRequestOwnership) {
                    routePending = bluetoothPresent
                            && !scoConnected
                            && legacyScoRequestOwnership.enabled;
                }
            }
            // State changes only on an applied or pending route. A failed attempt at the current
            // target just marks it unconfirmed, and any other failure leaves the session
            // untouched.
            if (routeApplied || routePending) {
                activeOutput = output;
                activeRouteConfirmed = routeApplied;
            } else if (requestedOutput.equals(activeOutput)) {
                activeRouteConfirmed = false;
            }
            // A pending route reports success false with routePending true; only a confirmed route
            // counts as success.
            boolean success = routeApplied;
            String message = routeApplied ? "Output set: " + output
                    : routePending ? "Audio output route is pending"
                            : "Requested audio output is unavailable";
            JSObject result = createOutputResult(
                    success, message, requestedOutput, routeApplied, routePending);
            // Example: the observed route is "speaker" and "speaker" is applied again, so
            // routeChanged is false.
            result.put("routeChanged",
                    routeApplied && !output.equals(previousOutput));
            call.resolve(result);
            // The snapshot is pushed after the response is resolved, and building it may overwrite
            // activeOutput with the observed route.
            if (success || routePending) notifyAudioOutputsChanged();
        } catch (Exception e) {
            Log.e(TAG, "❌ Error setting output: " + e.getMessage());
            // Exceptions from routing, such as a failed startBluetoothSco, reject the call; the
            // SCO request flag has already been cleared by then.
            call.reject("Failed to set output: " + e.getMessage());
        }
    }
}
