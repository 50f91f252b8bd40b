// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package g4;

import com.google.android.gms.location.LocationAvailability;

/** A location callback. */
public class i_2 {
    public void a(LocationAvailability availability) {
    }
}
