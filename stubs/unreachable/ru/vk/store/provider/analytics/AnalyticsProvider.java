// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ru.vk.store.provider.analytics;

/** The store app's analytics provider interface. */
public interface AnalyticsProvider {
}
