/*
 * Runnable that defers one SmartLocationPlugin handler with a timestamp and payload, chosen by
 * kind. Kind 0 is for a PluginMarker, 1 for a CallbackHolder, and any other kind for a
 * LocationEvent. The payload must fit that kind's cast, or run throws ClassCastException.
 */
package online.norvador.app.plugins;

public final class TrackingPayloadTask implements Runnable {
    public final SmartLocationPlugin plugin; public final Object payload; public final long timestamp; public final int kind;
    public TrackingPayloadTask(SmartLocationPlugin plugin, long timestamp, Object payload, int kind) {
        this.kind = kind; this.plugin = plugin; this.timestamp = timestamp; this.payload = payload;
    }
    /**
     * This constructor fixes kind 1, so the payload type is checked at construction instead of at
     * run.
     */
    public TrackingPayloadTask(SmartLocationPlugin plugin, CallbackHolder payload, long timestamp) {
        this.kind = 1; this.plugin = plugin; this.payload = payload; this.timestamp = timestamp;
    }
    @Override public final void run() {
        switch (kind) {
            case 0: SmartLocationPlugin.handlePluginMarker(this.plugin, this.timestamp, (PluginMarker) this.payload); break;
            case 1: SmartLocationPlugin.handleCallbackHolder(this.plugin, (CallbackHolder) this.payload, this.timestamp); break;
            default: SmartLocationPlugin.handleLocationEvent(this.plugin, this.timestamp, (LocationEvent) this.payload); break;
        }
    }
}
