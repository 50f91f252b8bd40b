package ee.talteza.capacitor_updater;

public final class UserAgentInterceptor implements g8.o_2 {

    @Override
    public final g8.u_2 a(final l8.g_2 chain) {
        final b3.h_2 request = chain.e;
        final PluginLogger logger = DownloadService.logger;
        final com.getcapacitor.e_2 builder = request.h();
        // Every request gets this header, built from DownloadService's static fields at call time.
        builder.i("User-Agent", "CapacitorUpdater/" + DownloadService.pluginVersion + " (" + DownloadService.appId + ") android/" + DownloadService.osVersion);
        return chain.b(builder.g());
    }
}
