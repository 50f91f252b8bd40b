// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package location;

import android.os.Parcel;

/** A binder proxy. */
public class BinderProxy {
    public Parcel obtainData() {
        return null;
    }

    public Parcel transact(Parcel data, int code) {
        return null;
    }
}
