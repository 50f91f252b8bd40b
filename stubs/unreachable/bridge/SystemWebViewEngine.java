// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package bridge;

import android.webkit.WebView;

/** A WebView engine with the field the glue reads. */
public class SystemWebViewEngine {
    public WebView webView;
}
