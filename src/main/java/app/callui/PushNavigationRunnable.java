/*
 * Runnable that hands a push notification's target URL to the page in MainActivity's Capacitor
 * bridge web view. It builds a script that stores the URL on window and fires a
 * pushNotificationNavigation event carrying it, then runs that script in the web view. Mode 0 is
 * the delayed path that checks for the bridge first; any other mode runs the script at once.
 */
package app.callui;

import android.util.Log;

import online.norvador.app.MainActivity;

import org.json.JSONObject;

public final class PushNavigationRunnable implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final String url;

    public PushNavigationRunnable(MainActivity activity, String url, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Delayed dispatch: the bridge or its web view may not exist yet
                try {
                    com.getcapacitor.Bridge bridge = activity.getBridge();
                    if (bridge != null && bridge.getWebView() != null) {
                        // JSONObject.quote wraps the URL in double quotes and escapes it, so it
                        // lands in the script as a string literal; e.g. chat?id=5 becomes
                        // "chat?id=5" with the quotes included.
                        String quoted = JSONObject.quote(url);
                        String script = "window.__pendingNavigationUrl = " + quoted
                                + ";window.dispatchEvent(new CustomEvent('pushNotificationNavigation', { detail: { url: "
                                + quoted + " } }));";
                        activity.getBridge().getWebView().evaluateJavascript(script, null);
                        Log.i("MainActivity", "\ud83d\udcf1 Dispatched delayed pushNotificationNavigation");
                    }
                } catch (Exception e) {
                    // Any exception from the bridge or web view is logged and dropped, so this
                    // path does not throw to its caller.
                    Log.e("MainActivity", "\u274c Failed to dispatch delayed navigation", e);
                }
                return;
            default:
                String quoted = JSONObject.quote(url);
                String script = "window.__pendingNavigationUrl = " + quoted
                        + ";window.dispatchEvent(new CustomEvent('pushNotificationNavigation', { detail: { url: "
                        + quoted + " } }));";
                activity.getBridge().getWebView().evaluateJavascript(script, null);
                Log.i("MainActivity", "\ud83d\udcf1 Dispatched pushNotificationNavigation event to JS");
                return;
        }
    }
}
