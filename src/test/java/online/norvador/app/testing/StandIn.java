package online.norvador.app.testing;

import apiserver.ApiStandIn;
import java.net.URI;
import org.json.JSONObject;

/**
 * The API stand-in for tests, listening where the APP_API_BASE_URL setting (set by the pom for
 * the test JVM) points ApiConfig. Started once per Robolectric sandbox; each call replaces its state.
 */
public final class StandIn {
    private static final String STOP_KEY = "apiserver.stop";
    private static ApiStandIn server;

    private StandIn() {}

    public static synchronized ApiStandIn reset(JSONObject seed) throws Exception {
        if (server == null) {
            // A server left by another sandbox of this JVM holds the port: stop it first.
            Object previous = System.getProperties().get(STOP_KEY);
            if (previous instanceof Runnable) {
                ((Runnable) previous).run();
            }
            server = ApiStandIn.start(URI.create(System.getProperty("APP_API_BASE_URL")).getPort(), seed);
            System.getProperties().put(STOP_KEY, (Runnable) server::stop);
        }
        server.reset(seed);
        return server;
    }
}
