// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package d4;

import android.os.Parcel;

/** Parcel helpers. */
public final class c_2 {
    public static void b(Parcel data, Object value) {
    }
}
