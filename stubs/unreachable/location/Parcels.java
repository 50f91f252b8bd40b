// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package location;

import android.os.Parcel;

/** Parcel helpers. */
public final class Parcels {
    public static void write(Parcel data, Object value) {
    }
}
