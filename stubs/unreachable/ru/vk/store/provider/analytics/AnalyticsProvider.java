// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ru.vk.store.provider.analytics;

/** The store app's analytics provider interface. */
public interface AnalyticsProvider {
    void request(String clientName, String clientVersion, android.os.Bundle params, analytics.AnalyticsProviderCallbackStub callback);
}
