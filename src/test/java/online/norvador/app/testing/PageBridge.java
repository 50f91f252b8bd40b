package online.norvador.app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page's part: posts native-bridge.js's JSON to the androidBridge interface and
 * reads the answers and events from the scripts the bridge evaluates.
 */
public final class PageBridge {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(100);
    private final Bridge bridge;
    private int seen;

    public PageBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    /** Bridge.isMinimumWebViewInstalled() reads the current WebView package's versionName. */
    public static void installWebViewPackage() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /** Posts a plugin call as native-bridge.js does, without waiting; returns its callbackId. */
    public String post(String pluginId, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(NEXT_ID.incrementAndGet());
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /**
     * Adds a listener for a plugin event as the page does and returns once the plugin thread has
     * registered it (the bridge keeps the call); its events come back with this callbackId.
     */
    public String listen(String pluginId, String eventName) throws Exception {
        String callbackId = post(pluginId, "addListener", new JSONObject().put("eventName", eventName));
        long deadline = System.currentTimeMillis() + 10000;
        while (bridge.getSavedCall(callbackId) == null) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no listener for " + eventName);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        return callbackId;
    }

    /** The data of every event that reached the listener with this callbackId so far. */
    public static List<JSONObject> events(String callbackId) {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> events = new ArrayList<>();
        for (String script : scripts()) {
            JSONObject answer = fromNative(script);
            if (answer != null && callbackId.equals(answer.optString("callbackId"))) {
                events.add(answer.optJSONObject("data"));
            }
        }
        return events;
    }

    /** Calls a plugin method as the page does and waits for its fromNative answer. */
    public JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        String callbackId = post(pluginId, method, options);
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : scripts()) {
                JSONObject answer = fromNative(script);
                if (answer != null && callbackId.equals(answer.optString("callbackId"))) {
                    return answer;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no answer to " + pluginId + "." + method);
    }

    /** The scripts evaluated since the last call of this method. */
    public List<String> newScripts() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> all = scripts();
        List<String> fresh = new ArrayList<>(all.subList(Math.min(seen, all.size()), all.size()));
        seen = all.size();
        return fresh;
    }

    public static List<String> scripts() {
        synchronized (RecordingShadowWebView.SCRIPTS) {
            return new ArrayList<>(RecordingShadowWebView.SCRIPTS);
        }
    }

    /** The JSON a window.Capacitor.fromNative(...) script carries, or null for other scripts. */
    public static JSONObject fromNative(String script) {
        String prefix = "window.Capacitor.fromNative(";
        if (script == null || !script.startsWith(prefix)) return null;
        try {
            return new JSONObject(script.substring(prefix.length(), script.length() - 1));
        } catch (Exception e) {
            return null;
        }
    }
}
