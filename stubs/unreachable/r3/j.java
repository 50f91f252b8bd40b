// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package r3;

/** A notifier handed a listener. */
public interface j {
    void j(Object listener);
}
