// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package listeners;

/** A notifier handed a listener. */
public interface ListenerNotifier {
    void notifyListener(Object listener);
}
