/*
 * Bridges a service binding to the analytics provider. On connect it wraps the binder and packs
 * params into a Bundle. It then sends one request carrying a callback stub, which reports back
 * through connectTask and errorHandler. Any exception on that path is turned into an
 * AppUpdateException and handed to errorHandler, and so is a disconnect.
 */
package analytics;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import exceptions.AppUpdateException;

import provider.AnalyticsProviderProxy;

import java.util.Map;
import java.util.Set;

import ru.vk.store.provider.analytics.AnalyticsProvider;

public final class AnalyticsServiceConnection implements ServiceConnection {
    /**
     * Receives every failure from this connection and from the callback stub it creates.
     */
    public final CallbackHandler errorHandler;
    public final String clientName;
    public final String clientVersion;
    public final TypedAction connectTask;
    /**
     * Raw map. Keys and values are cast to String when the request bundle is built, so other types
     * throw, and the catch below reports that through errorHandler.
     */
    public final Map params;

    public AnalyticsServiceConnection(String clientName, String clientVersion, Map params, TypedAction connectTask, CallbackHandler errorHandler) {
        this.clientName = clientName;
        this.clientVersion = clientVersion;
        this.params = params;
        this.connectTask = connectTask;
        this.errorHandler = errorHandler;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        try {
            AnalyticsProvider analyticsProvider;
            if (binder == null) {
                analyticsProvider = null;
            } else {
                // A provider object living in the same process is used directly. Otherwise calls
                // go through a proxy that writes to the remote binder.
                IInterface localInterface = binder.queryLocalInterface("ru.vk.store.provider.analytics.AnalyticsProvider");
                if (localInterface != null && localInterface instanceof AnalyticsProvider) {
                    analyticsProvider = (AnalyticsProvider) localInterface;
                } else {
                    AnalyticsProviderProxy proxy = new AnalyticsProviderProxy();
                    analyticsProvider = proxy;
                    proxy.remote = binder;
                }
            }
            // A new stub is created for each connection, with this connection as its owner, so
            // provider callbacks reach connectTask and errorHandler.
            AnalyticsProviderCallbackStub analyticsProviderCallbackStub = new AnalyticsProviderCallbackStub(this);
            Bundle bundle = new Bundle(params.size());
            for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                bundle.putString((String) entry.getKey(), (String) entry.getValue());
            }
            analyticsProvider.request(clientName, clientVersion, bundle, analyticsProviderCallbackStub);
        } catch (Exception exception) {
            // A null exception message becomes an empty string, so the AppUpdateException always
            // gets a non-null message.
            AppUpdateException appUpdateException = new AppUpdateException(exception.getMessage() == null ? "" : exception.getMessage());
            errorHandler.invoke(appUpdateException);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // A lost connection is reported like a failed request, with a fixed message.
        AppUpdateException appUpdateException = new AppUpdateException("onServiceDisconnected");
        errorHandler.invoke(appUpdateException);
    }
}
