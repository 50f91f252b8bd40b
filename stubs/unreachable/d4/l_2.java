// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package d4;

/** A location client. */
public class l_2 {
    public com.google.android.gms.common.Feature[] getAvailableFeatures() {
        return null;
    }

    public Object q() {
        return null;
    }

    public void y(k2.e_2 listener, Object request, k4.j source) {
    }
}
