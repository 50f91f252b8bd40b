// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package tasks;

/** A cancel listener entry. */
public class CancelListenerEntry {
    public final Object lock = new Object();
    public Object listener;
}
