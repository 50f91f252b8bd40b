// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package inject;

/** Provides a value. */
public interface ValueProvider {
}
