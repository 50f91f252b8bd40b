// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package trackers;

/** Tracks a state for its listeners. */
public class StateTracker {
    public final Object lock = new Object();
    public Object currentState;
    public final java.util.Set<controllers.TrackerListener> listeners = new java.util.LinkedHashSet<>();

    public void stopTracking() {
    }
}
