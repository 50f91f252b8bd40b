// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package common;

/** The connection type ConnectionTracker binds without tracking it. */
public interface UntrackedConnection {
}
