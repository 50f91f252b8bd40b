// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package client;

/** An API client. */
public class ApiClient {
    public void disconnect(String reason) {
    }
}
