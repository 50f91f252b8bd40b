package online.norvador.app.plugins;

import android.util.Log;

/**
 * Which location sources SmartLocationPlugin may use for the current tracking request. GPS counts
 * as available only with verified GNSS evidence; while it is not, fallback fixes are published.
 */
public final class LocationSourceManager {
    private static final String TAG = "LocationSourceManager";

    public boolean gpsAvailable;
    public boolean networkAvailable = true;

    public void updateGpsAvailability(boolean available) {
        if (gpsAvailable != available) {
            Log.i(TAG, "GPS availability: " + available);
        }
        gpsAvailable = available;
    }

    /** Fallback fixes are used while GPS is not available and the network source is. */
    public boolean useFallback() {
        return !gpsAvailable && networkAvailable;
    }
}
