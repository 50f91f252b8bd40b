/*
 * Receives fused location callbacks for one request, identified by id and stamp, and forwards them
 * to the plugin's static helpers. Every step is gated on isCurrentRequest, and the check is
 * repeated after calls into the plugin so work stops once the request has been replaced.
 * Availability updates drive the GPS lost and pending states and emit availabilityChanged.
 * Location results feed the newest fix into processLocation, doing GPS bookkeeping first when it
 * is an accepted GNSS fix.
 */
package online.norvador.app.plugins;

import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.List;

/**
 * Fused location callback bound to one request; events are ignored once
 * the request is no longer the plugin's current one.
 */
public final class SmartLocationCallback extends LocationCallback {
    public final long stamp;
    public final long id;
    public final SmartLocationPlugin plugin;

    public SmartLocationCallback(SmartLocationPlugin plugin, long id, long stamp) {
        this.plugin = plugin;
        this.id = id;
        this.stamp = stamp;
    }

    @Override
    public void onLocationAvailability(LocationAvailability availability) {
        if (SmartLocationPlugin.isCurrentRequest(plugin, id, stamp)) {
            // Only transitions act. A loss while GPS was counted available switches to fallback
            // sources, and a regained provider leaves GPS unverified until an accepted fix arrives
            // in onLocationResult.
            boolean wasAvailable = SmartLocationPlugin.isGpsAvailable(plugin);
            boolean providerAvailable = availability.isLocationAvailable();
            Log.i("SmartLocation", "\ud83d\udce1 Location provider availability: " + providerAvailable);

            if (!providerAvailable && wasAvailable) {
                SmartLocationPlugin.setGpsAvailable(plugin, false);
                Log.w("SmartLocation", "\u26a0\ufe0f GPS signal LOST! Switching to fallback sources...");
                SmartLocationPlugin.switchToFallbackSources(plugin);
            } else if (providerAvailable && !wasAvailable) {
                Log.i("SmartLocation", "\ud83d\udce1 Location provider available; waiting for an accepted GNSS fix");
                SmartLocationPlugin.getSourceManager(plugin).updateGpsAvailability(false);
            }
            if (SmartLocationPlugin.isCurrentRequest(plugin, id, stamp)) {
                // available and verified carry the same value, true only when GPS is counted
                // available and is also GNSS-verified; providerAvailable is the raw provider flag.
                boolean available = SmartLocationPlugin.isGpsAvailable(plugin)
                    && SmartLocationPlugin.isGnssVerified(plugin);
                JSObject data = new JSObject();
                data.put("available", available);
                data.put("providerAvailable", providerAvailable);
                data.put("verified", available);
                data.put("timestamp", System.currentTimeMillis());
                plugin.notifyListeners("availabilityChanged", data);
            }
        }
    }

    @Override
    public void onLocationResult(LocationResult result) {
        if (SmartLocationPlugin.isCurrentRequest(plugin, id, stamp) && result != null) {
            Location last = null;
            List<Location> locations = result.getLocations();
            // Only the newest location in a batch is used; an empty batch does nothing.
            int count = locations.size();
            if (count != 0) {
                last = locations.get(count - 1);
            }
            if (last != null) {
                // A location that is not an accepted GNSS fix still goes to processLocation, but
                // without any GPS bookkeeping.
                if (!SmartLocationPlugin.isAcceptedGnssFix(plugin, last,
                    SystemClock.elapsedRealtime())) {
                    SmartLocationPlugin.processLocation(plugin, last);
                } else {
                    if (SmartLocationPlugin.isCurrentRequest(plugin, id, stamp)) {
                        // Wall-clock time is stored here, while the acceptance check above used
                        // elapsedRealtime.
                        SmartLocationPlugin.setLastGpsFixTime(plugin, System.currentTimeMillis());
                        SmartLocationPlugin.setGpsAvailable(plugin, true);
                        SmartLocationPlugin.onGpsFixReceived(plugin);
                        SmartLocationPlugin.onGpsRestored(plugin);
                        String provider = last.getProvider();
                        float accuracy = last.getAccuracy();
                        boolean hasAltitude = last.hasAltitude();
                        boolean hasBearing = last.hasBearing();
                        boolean hasSpeed = last.hasSpeed();
                        String source = SmartLocationPlugin.classifySource(plugin, last);
                        boolean isGps = "gps".equals(source);
                        boolean isNetwork = "network".equals(provider);
                        boolean isFallbackLike = !isNetwork && isGps;
                        SmartLocationPlugin.getSourceManager(plugin).updateGpsAvailability(SmartLocationPlugin.isGnssVerified(plugin));
                        // Traced case by case this is true: with isGps true the second term holds,
                        // and with isGps false isFallbackLike is false.
                        boolean networkAvailable = !isFallbackLike || isGps;
                        SmartLocationPlugin.getSourceManager(plugin).networkAvailable = networkAvailable;
                        Log.i("LocationSourceManager", "Network availability: " + networkAvailable);
                        Log.d("SmartLocation", "\ud83d\udccd Location received: provider=" + provider
                            + ", accuracy=" + accuracy + "m, alt=" + hasAltitude
                            + ", bearing=" + hasBearing + ", speed=" + hasSpeed
                            + " \u2192 isGps=" + isGps);
                        // Checked again because the plugin calls above may have replaced the
                        // current request.
                        if (SmartLocationPlugin.isCurrentRequest(plugin, id, stamp)) {
                            SmartLocationPlugin.processLocation(plugin, last);
                        }
                    }
                }
            }
        }
    }
}
