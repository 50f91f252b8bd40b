/*
 * Holds a plugin, its pending call and a kind code, and later hands a boolean result to a static
 * handler, casting the plugin to the type that handler expects.
 */
package online.norvador.app.plugins;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

/**
 * Routes a boolean result to the plugin callback selected by {@code kind}.
 */
public final class PluginDispatch {

    public final int kind;
    public final Plugin plugin;
    public final PluginCall call;

    public PluginDispatch(Plugin plugin, PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    public void onResult(boolean result) {
        switch (kind) {
            case 0:
                SmartLocationPlugin.onTrackingDisclosureResult((SmartLocationPlugin) plugin, call, result);
                break;
            case 1:
                SmartLocationPlugin.onResumeDisclosureResult((SmartLocationPlugin) plugin, call, result);
                break;
            // Any kind other than 0 and 1 lands here, so the plugin must then be a
            // BackgroundLocationPlugin or the cast throws ClassCastException.
            default:
                BackgroundLocationPlugin.onDisclosureResult((BackgroundLocationPlugin) plugin, call, result);
        }
    }
}
