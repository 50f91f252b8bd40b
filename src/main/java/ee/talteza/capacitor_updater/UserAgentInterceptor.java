/*
 * Adds a User-Agent header built from DownloadService's plugin version, app id and OS version to
 * each outgoing request, then passes the changed request on.
 */
package ee.talteza.capacitor_updater;

public final class UserAgentInterceptor implements http.Interceptor {

    @Override
    public final http.Response intercept(final http.InterceptorChain chain) {
        final http.Request request = chain.request;
        final http.Request.Builder builder = request.newBuilder();
        builder.header("User-Agent", "CapacitorUpdater/" + DownloadService.pluginVersion + " (" + DownloadService.appId + ") android/" + DownloadService.osVersion);
        return chain.proceed(builder.build());
    }
}
