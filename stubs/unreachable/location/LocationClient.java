// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package location;

/** A location client. */
public class LocationClient {
    public com.google.android.gms.common.Feature[] getAvailableFeatures() {
        return null;
    }

    public Object getService() {
        return null;
    }

    public void requestLocationUpdates(k2.e_2 listener, Object request, k4.j source) {
    }
}
