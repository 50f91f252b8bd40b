// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package provider;

/** The analytics provider's binder proxy. */
public class AnalyticsProviderProxy implements ru.vk.store.provider.analytics.AnalyticsProvider {
    public android.os.IBinder remote;

    public void request(String clientName, String clientVersion, android.os.Bundle params, analytics.AnalyticsProviderCallbackStub callback) {
    }
}
