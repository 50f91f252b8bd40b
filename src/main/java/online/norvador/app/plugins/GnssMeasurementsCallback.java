/*
 * Receives GNSS measurement events for one location session. It forwards events to
 * SmartLocationPlugin only while SmartLocationPlugin.isGnssSessionCurrent accepts the session ID
 * and version captured at construction, so callbacks from a replaced session are dropped. Status
 * changes for the current session are logged by name.
 */
package online.norvador.app.plugins;

import android.location.GnssMeasurementsEvent;
import android.util.Log;

public final class GnssMeasurementsCallback extends GnssMeasurementsEvent.Callback {
    public final SmartLocationPlugin plugin;
    public final long sessionId, sessionVersion;

    public GnssMeasurementsCallback(SmartLocationPlugin plugin, long sessionId, long sessionVersion) {
        this.plugin = plugin;
        this.sessionId = sessionId;
        this.sessionVersion = sessionVersion;
    }

    @Override
    public final void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
        if (!SmartLocationPlugin.isGnssSessionCurrent(plugin, this.sessionId, this.sessionVersion)) return;
        SmartLocationPlugin.handleGnssMeasurements(plugin, event);
    }

    @Override
    public final void onStatusChanged(int status) {
        if (!SmartLocationPlugin.isGnssSessionCurrent(plugin, this.sessionId, this.sessionVersion)) return;
        // The three known status codes map to names, and any other code is logged with its number
        // so it stays visible.
        String statusStr = switch (status) {
            case GnssMeasurementsEvent.Callback.STATUS_READY -> "READY";
            case GnssMeasurementsEvent.Callback.STATUS_NOT_SUPPORTED -> "NOT_SUPPORTED";
            case GnssMeasurementsEvent.Callback.STATUS_LOCATION_DISABLED -> "LOCATION_DISABLED";
            default -> "UNKNOWN(" + status + ")";
        };
        Log.d("SmartLocation", "\uD83D\uDEF0\uFE0F GNSS Measurements status: " + statusStr);
    }
}
