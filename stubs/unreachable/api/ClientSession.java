// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package api;

/** A client session. */
public class ClientSession {
    public Callback callback;

    /** The session's failure callback. */
    public interface Callback {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult outcome);
    }
}
