// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package androidx.lifecycle;

/** Lifecycle states. */
public enum o_2 {
    DESTROYED
}
