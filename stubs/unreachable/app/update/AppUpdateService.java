// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.update;

/** The store app's update service interface. */
public interface AppUpdateService {
}
