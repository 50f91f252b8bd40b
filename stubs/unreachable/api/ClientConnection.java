// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package api;

/** A client connection. */
public class ClientConnection {
    public com.google.android.gms.common.api.Api.Client client;

    public void onConnectionSuspended() {
    }
}
