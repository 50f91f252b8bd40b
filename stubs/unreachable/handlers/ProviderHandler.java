// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package handlers;

/** Told when a provider is set. */
public interface ProviderHandler {
}
