/*
 * Keeps each evaluated script in one static list shared by all WebViews, in call order, then
 * passes the call on to ShadowWebView so its usual handling still runs.
 */
package online.norvador.app.testing;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the app evaluates (ShadowWebView keeps only the last), as the page would run them. */
@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {
    public static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // PageBridge copies the list under this same lock, so a copy never sees it mid-add.
        synchronized (SCRIPTS) {
            SCRIPTS.add(script);
        }
        super.evaluateJavascript(script, callback);
    }

    /**
     * Robolectric calls this resetter between tests, so each test starts with no scripts.
     */
    @Resetter
    public static void clearScripts() {
        synchronized (SCRIPTS) {
            SCRIPTS.clear();
        }
    }
}
