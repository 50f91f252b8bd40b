package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.PluginCall;

import online.norvador.app.plugins.WifiRttPlugin;

/**
 * One-shot receiver that hands a broadcast on by kind. Kind 2 waits for the Wi-Fi scan results of
 * WifiRttPlugin.scanAccessPoints: it unregisters itself and completes the pending call from them.
 */
public final class DispatchReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchReceiver(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 2:
                WifiRttPlugin plugin = (WifiRttPlugin) target;
                plugin.getContext().unregisterReceiver(this);
                WifiRttPlugin.forwardScanResults(plugin, (PluginCall) argument);
                break;
        }
    }
}
