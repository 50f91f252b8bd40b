// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package channels;

/** A closable message queue. */
public class MessageQueue {
    public boolean close(Throwable cause, boolean cancel) {
        return false;
    }

    public Object poll() {
        return null;
    }
}
