/*
 * Reports the device's active network state to the web layer and can push changes as
 * "networkChange" events. getNetworkInfo() reads the active network's capabilities from the
 * ConnectivityManager set in load() and builds one snapshot object. getStatus() returns that
 * snapshot on demand, and notifyNetworkChange() emits it as an event. startMonitoring() registers
 * a NetworkChangeCallback for networks with internet capability. stopMonitoring() and
 * handleOnDestroy() unregister it, and isMonitoring prevents registering twice. The static
 * forwardNetworkChange() gives code outside this class access to the private notifier.
 */
package online.norvador.app.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import callbacks.NetworkChangeCallback;

/**
 * Network Status Plugin for Android.
 * Monitors network connectivity changes and reports status to WebView.
 *
 * Usage in JavaScript:
 *   // Get current status
 *   const status = await Capacitor.Plugins.NetworkStatus.getStatus();
 *   console.log('Online:', status.connected, 'Type:', status.connectionType);
 *
 *   // Listen for changes
 *   Capacitor.Plugins.NetworkStatus.addListener('networkChange', (data) => {
 *       console.log('Network changed:', data.connected, data.connectionType);
 *   });
 */
@CapacitorPlugin(name = "NetworkStatus")
public class NetworkPlugin extends Plugin {

    private static final String TAG = "NetworkPlugin";

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private boolean isMonitoring = false;

    /**
     * Static entry point into the private notifyNetworkChange(); plugin must not be null.
     */
    public static void forwardNetworkChange(NetworkPlugin plugin) {
        plugin.notifyNetworkChange();
    }

    private JSObject createResult(boolean success, String message) {
        JSObject result = new JSObject();
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    /**
     * Cellular links are always reported simply as "cellular", with no sub-type.
     */
    private String getMobileNetworkType() {
        return "cellular";
    }

    /**
     * Needs connectivityManager from load(). With no active network, capabilities is null, every
     * flag below is false, and the connection type becomes "none".
     */
    private JSObject getNetworkInfo() {
        JSObject info = new JSObject();

        Network activeNetwork = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = activeNetwork == null
                ? null
                : connectivityManager.getNetworkCapabilities(activeNetwork);

        boolean hasInternet = capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        boolean validated = capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        boolean captivePortal = capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        boolean isVpn = capabilities != null
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);

        // A network counts as connected when it has internet capability and is not behind a
        // captive portal. Validation is reported but not required, so an unvalidated network with
        // internet capability still reads as connected.
        boolean connected = hasInternet && !captivePortal;
        info.put("connected", connected);
        info.put("hasInternetCapability", hasInternet);
        info.put("validated", validated);
        info.put("captivePortal", captivePortal);
        info.put("isVpn", isVpn);

        if (hasInternet && capabilities != null) {
            String connectionType;
            // VPN is checked first, so connectionType is "vpn" whenever the VPN transport is
            // present. isWifi and isCellular are still read from their own transport flags.
            if (isVpn) {
                connectionType = "vpn";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                connectionType = "wifi";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                connectionType = getMobileNetworkType();
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                connectionType = "ethernet";
            } else {
                connectionType = "unknown";
            }
            info.put("connectionType", connectionType);
            info.put("isWifi", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
            info.put("isCellular", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
            // Metered is the inverse of NOT_METERED, so a network lacking that capability reports
            // as metered.
            info.put("isMetered", !capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_NOT_METERED));

            // The bandwidth fields are added only on Android Q and later, so JS must treat them as
            // optional.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int downstreamKbps = capabilities.getLinkDownstreamBandwidthKbps();
                int upstreamKbps = capabilities.getLinkUpstreamBandwidthKbps();
                info.put("downstreamBandwidthKbps", downstreamKbps);
                info.put("upstreamBandwidthKbps", upstreamKbps);
            }
        } else {
            // Without internet capability, a fixed snapshot is returned and isMetered is reported
            // as true.
            info.put("connectionType", "none");
            info.put("isWifi", false);
            info.put("isCellular", false);
            info.put("isMetered", true);
        }

        return info;
    }

    /**
     * Builds a fresh snapshot at the moment of the call instead of using data passed to the
     * callback.
     */
    private void notifyNetworkChange() {
        notifyListeners("networkChange", getNetworkInfo());
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(getNetworkInfo());
    }

    /**
     * Unregisters only when a callback was registered, because ConnectivityManager throws
     * IllegalArgumentException for an unknown callback.
     */
    @Override
    public void handleOnDestroy() {
        if (isMonitoring && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        super.handleOnDestroy();
    }

    /**
     * Must run before any other method here, since they all use connectivityManager.
     */
    @Override
    public void load() {
        super.load();
        connectivityManager = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Log.i(TAG, "✅ NetworkPlugin loaded");
    }

    /**
     * Open Android VPN settings.
     */
    @PluginMethod
    public void openVpnSettings(PluginCall call) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the launch succeed even when the context is not an
            // Activity. Any failure, such as no screen handling the intent, resolves with success
            // false instead of rejecting.
            android.content.Intent intent = new android.content.Intent(
                    android.provider.Settings.ACTION_VPN_SETTINGS);
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve(createResult(true, "VPN settings opened"));
        } catch (Exception e) {
            Log.w(TAG, "Unable to open VPN settings", e);
            call.resolve(createResult(false, "Unable to open VPN settings"));
        }
    }

    /**
     * Start monitoring network changes.
     */
    @PluginMethod
    public void startMonitoring(PluginCall call) {
        // A repeated start is a no-op reported as success, so only one callback is ever
        // registered.
        if (isMonitoring) {
            call.resolve(createResult(true, "Already monitoring"));
            return;
        }

        networkCallback = new NetworkChangeCallback(2, this);

        // The request limits callbacks to networks that offer internet capability.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        connectivityManager.registerNetworkCallback(request, networkCallback);
        isMonitoring = true;

        Log.i(TAG, "▶️ Network monitoring started");
        call.resolve(createResult(true, "Monitoring started"));
    }

    /**
     * Stop monitoring network changes.
     */
    @PluginMethod
    public void stopMonitoring(PluginCall call) {
        // Clearing the callback and the flag together lets startMonitoring() register a new one
        // later. Calling stop while not monitoring still reports success.
        if (isMonitoring && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
            isMonitoring = false;

            Log.i(TAG, "⏹️ Network monitoring stopped");
            call.resolve(createResult(true, "Monitoring stopped"));
        } else {
            call.resolve(createResult(true, "Not monitoring"));
        }
    }
}
