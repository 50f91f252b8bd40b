/*
 * Forwards each communication-device change from AudioManager to the static
 * AudioSessionPlugin.onCommunicationDeviceChanged, passing along the plugin instance given at
 * construction.
 */
package online.norvador.app.plugins;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public final class CommunicationDeviceListener implements AudioManager.OnCommunicationDeviceChangedListener {
    public final AudioSessionPlugin plugin;

    public CommunicationDeviceListener(AudioSessionPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onCommunicationDeviceChanged(AudioDeviceInfo device) {
        AudioSessionPlugin.onCommunicationDeviceChanged(plugin, device);
    }
}
