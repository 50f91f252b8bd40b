// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package state;

/** The state LifecycleStateHolder hands out. */
public interface StateSnapshot {
}
