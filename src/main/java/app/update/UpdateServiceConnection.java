/*
 * Drives one update-info request over a bound service. Once the binder arrives, it is wrapped as
 * the update service, the params are turned into a Bundle, and the request is sent with a listener
 * that receives this connection. Failures while sending, and service disconnects, are reported as
 * AppUpdateException on the error callback's emitter, and both of those paths unbind this
 * connection.
 */
package app.update;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import binding.ServiceBindings;
import exceptions.AppUpdateException;
import kotlin.jvm.internal.Intrinsics;
import ru.rustore.sdk.appupdate.model.AppUpdateParams;
import ru.rustore.sdk.appupdate.model.AppUpdateParamsKt;

public final class UpdateServiceConnection implements ServiceConnection {

    public final Context context;
    public final EmitterCallback onErrorCallback;
    public final EmitterCallback onInfoCallback;
    public final String packageName;
    public final AppUpdateParams params;
    public final UpdateDependencies dependencies;

    public UpdateServiceConnection(Context context, UpdateDependencies dependencies, String packageName, AppUpdateParams params, EmitterCallback onInfoCallback, EmitterCallback onErrorCallback) {
        this.context = context;
        this.dependencies = dependencies;
        this.packageName = packageName;
        this.params = params;
        this.onInfoCallback = onInfoCallback;
        this.onErrorCallback = onErrorCallback;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Intrinsics.checkNotNullParameter(componentName, "name");
        Intrinsics.checkNotNullParameter(iBinder, "service");
        try {
            // A binder whose interface is not the proxy type fails the cast below. That exception,
            // like any other thrown in this block, is caught and reported.
            AppUpdateService service = AppUpdateServiceStub.asInterface(iBinder);
            UpdateInfoListener listener = new UpdateInfoListener(this, this);
            Bundle bundle = AppUpdateParamsKt.toBundle(this.params);
            ((AppUpdateServiceProxy) service).requestAppUpdateInfo(packageName, bundle, listener);
        } catch (Exception exception) {
            String message = exception.getMessage();
            // A null exception message is replaced by an empty string before the error is built.
            AppUpdateException error = new AppUpdateException(message == null ? "" : message);
            // The error goes straight to the emitter, bypassing EmitterCallback.invoke and its
            // null check.
            this.onErrorCallback.emitter.onError(error);
            ServiceBindings.unbind(this.context, this);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        AppUpdateException error = new AppUpdateException("onServiceDisconnected");
        this.onErrorCallback.emitter.onError(error);
        ServiceBindings.unbind(this.context, this);
    }
}
