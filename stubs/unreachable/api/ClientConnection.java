// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package api;

/** A client connection. */
public class ClientConnection {
    public client.ApiClient client;

    public void onConnectionSuspended() {
    }
}
