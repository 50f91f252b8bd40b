// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package androidx.lifecycle;

/** A source of SourceMediator. */
public class MediatorSource {
    public Object observer;

    public MediatorSource(room.TrackingLiveData liveData, Object observer) {
    }
}
