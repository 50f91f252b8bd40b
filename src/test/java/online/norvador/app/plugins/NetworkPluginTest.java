/*
 * Checks how the NetworkStatus plugin reads connectivity. The shadow ConnectivityManager is given
 * NetworkCapabilities for the active network, and the test compares getStatus answers, monitored
 * changes and the VPN settings shortcut with what the page receives. startMonitoring registers one
 * network callback, the test invokes it by hand to simulate a change, and stopMonitoring must
 * unregister it. The second test shows a captive portal counts as not connected even with INTERNET
 * present. It also shows VPN transport wins for connectionType while isWifi still reflects the
 * Wi-Fi transport.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import java.util.List;
import online.norvador.app.testing.PageBridge;
import online.norvador.app.testing.PluginHostActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkPluginTest {

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        PluginHostActivity.plugins = List.of(NetworkPlugin.class);
    }

    /**
     * One transport plus the listed capabilities, and nothing else. For example, leaving out
     * NOT_METERED makes the network count as metered, as the cellular case below shows.
     */
    private static NetworkCapabilities capabilities(int transport, int... capabilities) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        for (int capability : capabilities) shadowOf(caps).addCapability(capability);
        return caps;
    }

    @Test
    public void statusAndMonitoredChangesReachThePage() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            ConnectivityManager cm = (ConnectivityManager) controller.get()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            // Wi-Fi with INTERNET and NOT_METERED: expected as connected, type "wifi", not
            // metered.
            shadowOf(cm).setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_WIFI,
                    NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
            PageBridge page = new PageBridge(controller.get().getBridge());

            JSONObject status = PageCalls.data(page.call("NetworkStatus", "getStatus", null));
            assertTrue(status.toString(), status.getBoolean("connected"));
            assertEquals("wifi", status.getString("connectionType"));
            assertFalse(status.getBoolean("isMetered"));

            String listener = page.listen("NetworkStatus", "networkChange");
            page.call("NetworkStatus", "startMonitoring", null);
            // A single registration after startMonitoring; the loop below invokes whatever is
            // registered here.
            assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
            // The platform reports the move to a cellular network through the registered callback.
            shadowOf(cm).setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR,
                    NetworkCapabilities.NET_CAPABILITY_INTERNET));
            // Hands each registered callback the new capabilities read back from the manager, as
            // the platform does on a change.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onCapabilitiesChanged(network, cm.getNetworkCapabilities(network));
            }
            // Exactly one networkChange event reaches the page for this single change.
            List<JSONObject> events = PageCalls.answers(listener, 1);
            assertEquals(1, events.size());
            JSONObject change = events.get(0).getJSONObject("data");
            assertEquals("cellular", change.getString("connectionType"));
            assertTrue(change.getBoolean("isMetered"));

            page.call("NetworkStatus", "stopMonitoring", null);
            // stopMonitoring must unregister the callback, leaving the shadow's list empty.
            assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());

            // openVpnSettings launches the system VPN settings screen; the started intent is read
            // from the application's shadow.
            assertTrue(PageCalls.data(page.call("NetworkStatus", "openVpnSettings", null)).getBoolean("success"));
            assertEquals(Settings.ACTION_VPN_SETTINGS,
                    shadowOf(controller.get().getApplication()).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void captivePortalIsNotConnectedAndVpnIsReportedFirst() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            ConnectivityManager cm = (ConnectivityManager) controller.get()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            PageBridge page = new PageBridge(controller.get().getBridge());

            // INTERNET is present, yet CAPTIVE_PORTAL makes getStatus report not connected and
            // flag the portal.
            shadowOf(cm).setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_WIFI,
                    NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL));
            JSONObject portal = PageCalls.data(page.call("NetworkStatus", "getStatus", null));
            assertFalse(portal.getBoolean("connected"));
            assertTrue(portal.getBoolean("captivePortal"));

            NetworkCapabilities vpn = capabilities(NetworkCapabilities.TRANSPORT_WIFI,
                    NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // VPN is added on top of Wi-Fi; connectionType must name "vpn" while isWifi stays
            // true.
            shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            shadowOf(cm).setNetworkCapabilities(network, vpn);
            JSONObject status = PageCalls.data(page.call("NetworkStatus", "getStatus", null));
            assertEquals("vpn", status.getString("connectionType"));
            assertTrue(status.getBoolean("isWifi"));
        }
    }
}
