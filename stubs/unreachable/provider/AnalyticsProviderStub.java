// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package provider;

/** The analytics provider's binder stub. */
public final class AnalyticsProviderStub {
    public static int firstCode;
}
