package online.norvador.app.plugins;

import java.net.URI;

/**
 * API base URL. Plain HTTP is accepted only for a loopback address;
 * anything else must use HTTPS.
 */
public abstract class ApiConfig {

    /** API base path without a trailing slash. */
    public static final String API_BASE_URL;

    static {
        // The APP_API_BASE_URL setting (a system property, else the environment) overrides the
        // default, e.g. to point the app at the API stand-in on this machine.
        String value = System.getProperty("APP_API_BASE_URL", System.getenv("APP_API_BASE_URL"));
        if (value == null || value.isEmpty()) {
            value = "https://api.example/api/v1";
        }
        // Trailing slashes are stripped so that buildUrl always inserts exactly one separator.
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        if (!value.startsWith("https://")
            && !value.startsWith("http://127.0.0.1:")) {
            throw new IllegalStateException("Unsafe APP_API_BASE_URL");
        }
        API_BASE_URL = value;
    }

    public static String buildUrl(String path) {
        String endpoint = path == null ? "" : path.trim();
        if (endpoint.isEmpty()) return API_BASE_URL;
        return API_BASE_URL + (endpoint.startsWith("/") ? endpoint : "/" + endpoint);
    }

    /** WebSocket base derived from API_BASE_URL: wss for https, otherwise the URL's own scheme. */
    public static String getWebSocketBase() {
        URI uri = URI.create(API_BASE_URL);
        String scheme = "https".equalsIgnoreCase(uri.getScheme()) ? "wss" : uri.getScheme();
        return scheme + "://" + uri.getRawAuthority();
    }
}
