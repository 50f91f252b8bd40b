package callbacks;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import online.norvador.app.plugins.NetworkPlugin;

/**
 * NetworkStatus's connectivity callback. Every change is forwarded to the plugin, which reads the
 * active network again and emits "networkChange". Kind 2 is the only kind the app creates.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkPlugin plugin;

    public NetworkChangeCallback(int kind, NetworkPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onAvailable(Network network) {
        NetworkPlugin.forwardNetworkChange(plugin);
    }

    @Override
    public void onLost(Network network) {
        NetworkPlugin.forwardNetworkChange(plugin);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        NetworkPlugin.forwardNetworkChange(plugin);
    }
}
