/*
 * Adapts a location task's success and failure callbacks to SmartLocationPlugin static handlers.
 * It passes along the plugin, the stored timestamp and the pending plugin call so the handler can
 * answer that call.
 */
package online.norvador.app.plugins;

import android.location.Location;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class LocationCallbackAdapter implements OnSuccessListener<Location>, OnFailureListener {
  public final SmartLocationPlugin plugin;
  /**
   * Captured when the adapter is built, not when the callback fires.
   */
  public final long timestamp;
  public final com.getcapacitor.PluginCall call;

  public LocationCallbackAdapter(SmartLocationPlugin plugin, long timestamp, com.getcapacitor.PluginCall call) {
    this.plugin = plugin;
    this.timestamp = timestamp;
    this.call = call;
  }

  @Override
  public void onSuccess(Location location) {
    SmartLocationPlugin.handleLocationSuccess(this.plugin, timestamp, call, location);
  }

  @Override
  public void onFailure(Exception e) {
    SmartLocationPlugin.handleLocationFailure(this.plugin, timestamp, call, e);
  }
}
