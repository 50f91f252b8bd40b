// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package androidx.lifecycle;

/** An observer wrapper. */
public class OwnedObserver {
    public boolean isAttachedTo(LifecycleOwner owner) {
        return false;
    }
}
