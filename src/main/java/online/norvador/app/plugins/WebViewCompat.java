package online.norvador.app.plugins;

import android.net.ssl.SSLSockets;
import android.webkit.WebSettings;

import javax.net.ssl.SSLSocket;

/**
 * Small wrappers around SDK-gated framework APIs.
 */
public abstract class WebViewCompat {

    /**
     * Disables WebView algorithmic force-darkening.
     */
    public static void disableForceDark(WebSettings settings) {
        // setForceDark is available only from API 29, so callers must check the SDK level first.
        settings.setForceDark(WebSettings.FORCE_DARK_OFF);
    }

    /** Enables TLS session tickets on the socket. */
    public static void enableSessionTickets(SSLSocket socket) {
        // SSLSockets exists only from API 29, and it throws IllegalArgumentException for sockets
        // the platform does not support.
        SSLSockets.setUseSessionTickets(socket, true);
    }

}
