/*
 * Keeps the device screen on at the web layer's request by adding or clearing the window's
 * keep-screen-on flag on the UI thread, then resolving the call with the new state. enable and
 * disable post a ToggleRunnable. The private handlers, which the static dispatch methods call,
 * update a field that isEnabled reports.
 */
package online.norvador.app.plugins;

import android.util.Log;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ScreenKeepAwake")
public class ScreenKeepAwakePlugin extends Plugin {

    private static final String TAG = "ScreenKeepAwake";
    /**
     * Tracks only what this plugin last set. It starts false and is never read back from the
     * window, so flag changes made elsewhere are not reflected.
     */
    private boolean isKeepAwakeEnabled = false;

    @PluginMethod
    public void enable(PluginCall call) {
        Log.i(TAG, "\ud83d\udd06 Enabling keep screen awake");

        // Window flags are changed on the UI thread, so the call is resolved later from the posted
        // runnable.
        getActivity().runOnUiThread(new ToggleRunnable(this, call, 0));
    }

    @PluginMethod
    public void disable(PluginCall call) {
        Log.i(TAG, "\ud83c\udf19 Disabling keep screen awake");

        getActivity().runOnUiThread(new ToggleRunnable(this, call, 1));
    }

    @PluginMethod
    public void isEnabled(PluginCall call) {
        JSObject result = new JSObject();
        // Answers at once from the field without querying the window.
        result.put("enabled", isKeepAwakeEnabled);
        call.resolve(result);
    }

    private void enableOnUiThread(PluginCall call) {
        try {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The field is set only after addFlags returns. If that call throws, the field stays
            // unchanged and the call is rejected with the exception message.
            isKeepAwakeEnabled = true;

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("enabled", true);
            call.resolve(result);

            Log.i(TAG, "\u2705 Keep screen awake ENABLED");
        } catch (Exception e) {
            Log.e(TAG, "\u274c Error enabling keep awake", e);
            call.reject("Failed to enable keep awake: " + e.getMessage(), null, null, null);
        }
    }

    private void disableOnUiThread(PluginCall call) {
        try {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Clearing a flag that is not set still succeeds, so disable resolves with enabled
            // false even when keep-awake was never on.
            isKeepAwakeEnabled = false;

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("enabled", false);
            call.resolve(result);

            Log.i(TAG, "\u2705 Keep screen awake DISABLED");
        } catch (Exception e) {
            Log.e(TAG, "\u274c Error disabling keep awake", e);
            call.reject("Failed to disable keep awake: " + e.getMessage(), null, null, null);
        }
    }

    public static void dispatchEnable(ScreenKeepAwakePlugin plugin, PluginCall call) {
        plugin.enableOnUiThread(call);
    }

    public static void dispatchDisable(ScreenKeepAwakePlugin plugin, PluginCall call) {
        plugin.disableOnUiThread(call);
    }
}
