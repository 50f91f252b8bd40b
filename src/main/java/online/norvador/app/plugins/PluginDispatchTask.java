package online.norvador.app.plugins;

import com.getcapacitor.Plugin;

/**
 * Kind 1 handles a plugin-marker event, and any other kind handles a marker event. The plugin and
 * arguments must fit that kind's casts.
 */
public final class PluginDispatchTask implements Runnable {
    public final Plugin plugin; public final Object arg1; public final Object arg2; public final long timestamp; public final int kind;
    public PluginDispatchTask(Plugin plugin, long timestamp, Object arg1, Object arg2, int kind) {
        this.kind = kind; this.plugin = plugin; this.timestamp = timestamp; this.arg1 = arg1; this.arg2 = arg2;
    }
    @Override public final void run() {
        switch (kind) {
            case 1: SmartLocationPlugin.handlePluginMarkerEvent((SmartLocationPlugin) this.plugin, this.timestamp, (PluginMarker) this.arg1, (LocationEvent) this.arg2); break;
            default: SmartLocationPlugin.handleMarkerEvent((SmartLocationPlugin) this.plugin, this.timestamp, (Marker) this.arg1, (LocationEvent) this.arg2); break;
        }
    }
}
