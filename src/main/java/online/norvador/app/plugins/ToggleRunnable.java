package online.norvador.app.plugins;

import com.getcapacitor.PluginCall;

/**
 * Runs ScreenKeepAwake's window-flag change on the UI thread: mode 0 enables, any other mode
 * disables.
 */
public final class ToggleRunnable implements Runnable {
    public final ScreenKeepAwakePlugin plugin;
    public final PluginCall call;
    public final int mode;

    public ToggleRunnable(ScreenKeepAwakePlugin plugin, PluginCall call, int mode) {
        this.plugin = plugin;
        this.call = call;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            ScreenKeepAwakePlugin.dispatchEnable(plugin, call);
        } else {
            ScreenKeepAwakePlugin.dispatchDisable(plugin, call);
        }
    }
}
