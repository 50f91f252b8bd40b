// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package fragment;

/** A fragment. */
public class HostFragment {
    public Object animationInfo;

    public void ensureAnimationInfo() {
    }
}
