/*
 * Abstract Parcelable base that carries a parent state, using the shared EMPTY_STATE sentinel in
 * place of a null parent. The public constructor turns the sentinel into null, and the parcel
 * constructor turns a null read back into the sentinel; writeToParcel writes whatever superState
 * holds.
 */
package app.savedstate;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.SuperStateCreator;

public abstract class ParcelableSuperState implements Parcelable {

    public static final EmptyState EMPTY_STATE = new EmptyState();

    public static final Creator<ParcelableSuperState> CREATOR = new SuperStateCreator(2);

    public final Parcelable superState;

    public ParcelableSuperState() {
        this.superState = null;
    }

    /**
     * A null argument throws, while EMPTY_STATE is accepted and stored as null, so callers pass
     * the sentinel to mean that there is no parent state.
     */
    public ParcelableSuperState(Parcelable superState) {
        if (superState == null) {
            throw new IllegalArgumentException("superState must not be null");
        }
        this.superState = (superState == EMPTY_STATE ? null : superState);
    }

    public ParcelableSuperState(Parcel source, ClassLoader loader) {
        Parcelable superState = source.readParcelable(loader);
        this.superState = (superState != null ? superState : EMPTY_STATE);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(this.superState, flags);
    }

}
