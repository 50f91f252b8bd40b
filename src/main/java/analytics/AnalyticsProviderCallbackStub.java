/*
 * Forwards binder calls from the remote analytics provider to the owning
 * AnalyticsServiceConnection. Code 1 runs its connectTask. Code 2 reads an int and a message, then
 * passes an AppUpdateException to its errorHandler. Both write a no-exception reply.
 */
package analytics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import exceptions.AppUpdateException;

public final class AnalyticsProviderCallbackStub extends Binder implements IInterface {
    public final AnalyticsServiceConnection owner;

    public AnalyticsProviderCallbackStub(AnalyticsServiceConnection owner) {
        this.owner = owner;
        // Registering under this descriptor lets queryLocalInterface in the same process return
        // this object itself.
        attachInterface(this, "ru.vk.store.provider.analytics.AnalyticsProviderCallback");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only codes from 1 up to 16777215 must carry the interface token, so
        // INTERFACE_TRANSACTION passes without the check.
        if (1 <= code && code < 16777216) {
            data.enforceInterface("ru.vk.store.provider.analytics.AnalyticsProviderCallback");
        }
        // Interface descriptor query
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString("ru.vk.store.provider.analytics.AnalyticsProviderCallback");
            return true;
        }
        if (code == 1) {
            this.owner.connectTask.invoke();
            reply.writeNoException();
            return true;
        }
        if (code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        // The int is read only to move the parcel on to the message, and a null message becomes an
        // empty string.
        data.readInt();
        String errorMessage = data.readString();
        this.owner.errorHandler.invoke(new AppUpdateException(errorMessage == null ? "" : errorMessage));
        reply.writeNoException();
        return true;
    }
}
