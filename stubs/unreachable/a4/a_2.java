// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package a4;

import android.os.Parcel;

/** A binder proxy. */
public class a_2 {
    public Parcel d() {
        return null;
    }

    public Parcel g(Parcel data, int code) {
        return null;
    }
}
