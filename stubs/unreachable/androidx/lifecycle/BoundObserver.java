// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package androidx.lifecycle;

/** An observer bound to a lifecycle owner. */
public class BoundObserver implements LifecycleObserver {
    public BoundObserver(SourceMediator liveData, LifecycleOwner owner, Object observer) {
    }
}
