// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package a2;

import android.webkit.WebView;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/** The WebView provider factory ProviderDelegate implements. */
public interface q {
    WebViewProviderBoundaryInterface createWebView(WebView webView);

    String[] f();

    StaticsBoundaryInterface getStatics();
}
