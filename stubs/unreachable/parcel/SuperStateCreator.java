// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.savedstate.ParcelableSuperState;

/** The Parcelable creator ParcelableSuperState names. */
public final class SuperStateCreator implements Parcelable.Creator<ParcelableSuperState> {
    public SuperStateCreator(int kind) {
    }

    @Override
    public ParcelableSuperState createFromParcel(Parcel source) {
        return null;
    }

    @Override
    public ParcelableSuperState[] newArray(int size) {
        return null;
    }
}
