/*
 * Forwards every audio device addition or removal to AudioSessionPlugin.triggerAudioDevicesChanged
 * for the plugin it was built with, without looking at which devices changed.
 */
package online.norvador.app.plugins;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

public final class AudioDevicesChangedCallback extends AudioDeviceCallback {
    /**
     * The plugin that both callbacks notify, fixed at construction.
     */
    public final AudioSessionPlugin plugin;

    public AudioDevicesChangedCallback(AudioSessionPlugin audioSessionPlugin) {
        this.plugin = audioSessionPlugin;
    }

    @Override  // android.media.AudioDeviceCallback
    public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        AudioSessionPlugin.triggerAudioDevicesChanged(this.plugin);
    }

    @Override  // android.media.AudioDeviceCallback
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        AudioSessionPlugin.triggerAudioDevicesChanged(this.plugin);
    }
}
