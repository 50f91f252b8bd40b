/*
 * Sends one blocking POST to the backend's end-call endpoint for a call id. The request uses a
 * bearer session token and carries a JSON body whose reason is error, and the method returns the
 * HTTP status code.
 */
package online.norvador.app.plugins;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ends a call on the backend with reason "error" and returns the HTTP status.
 */
public abstract class CallEndClient {

    public static final String BASE_URL = ApiConfig.API_BASE_URL;

        public static int endCall(String sessionToken, String callId)
                        throws IOException, JSONException {
                // The call id is appended to the path as given.
                HttpURLConnection connection = (HttpURLConnection) URI.create(BASE_URL + "/calls/" + callId + "/end")
                         .toURL().openConnection();
                try {
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Authorization", "Bearer ".concat(sessionToken));
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setDoOutput(true);
                        // Both timeouts are 5 seconds, and running past either reaches the caller
                        // as an IOException.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        JSONObject body = new JSONObject().put("reason", "error");
                        try (OutputStream out = connection.getOutputStream()) {
                                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                        }
                        // Error statuses such as 404 come back as the return value, not as an
                        // exception, because only the status code is read and never the response
                        // body.
                        return connection.getResponseCode();
                } finally {
                        // Disconnecting in finally releases the connection both on success and
                        // when an exception is thrown.
                        connection.disconnect();
                }
        }
}
