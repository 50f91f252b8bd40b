/*
 * Runnable that defers one SmartLocationPlugin step, carrying a request, a geolocation result and
 * a source. Kind 0 calls applyRequestResult, and every other kind calls publishRequestResult, so
 * the int passed at construction picks the step that runs when the task is posted.
 */
package online.norvador.app.plugins;

import app.location.GeolocationResult;

public final class LocationDispatchTask implements Runnable {
    public final SmartLocationPlugin plugin; public final TimedRequest request; public final GeolocationResult result; public final NamedTimestamp source; public final int kind;
    public LocationDispatchTask(SmartLocationPlugin plugin, TimedRequest request, GeolocationResult result, NamedTimestamp source, int kind) {
        this.kind = kind; this.plugin = plugin; this.request = request; this.result = result; this.source = source;
    }
    @Override public final void run() {
        switch (kind) {
            case 0: SmartLocationPlugin.applyRequestResult(this.plugin, this.request, this.result, this.source); break;
            default: SmartLocationPlugin.publishRequestResult(this.plugin, this.request, this.result, this.source); break;
        }
    }
}
