/*
 * Defers one VoiceInputPlugin step as a Runnable so it can be posted and run later with the
 * captured call.
 */
package online.norvador.app.plugins;

import com.getcapacitor.PluginCall;

/**
 * Runs one of the plugin's recognizer operations, selected by {@code mode}.
 */
public final class VoiceTask implements Runnable {
    public final VoiceInputPlugin plugin;
    public final PluginCall call;
    public final int mode;

    public VoiceTask(VoiceInputPlugin plugin, PluginCall call, int mode) {
        this.plugin = plugin;
        this.call = call;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:  VoiceInputPlugin.runListen(plugin, call);              break;
            case 1:  VoiceInputPlugin.runStop(plugin, call);                 break;
            case 2:  VoiceInputPlugin.runCancel(plugin, call);                break;
            // Any mode other than 0, 1 or 2 goes to the permission-result handler, so an unknown
            // mode does not fail.
            default: VoiceInputPlugin.handlePermissionResult(plugin, call); break;
        }
    }
}
