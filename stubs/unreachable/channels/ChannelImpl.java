// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package channels;

/** A channel that values are offered to. */
public class ChannelImpl implements SendPort {
    public Object offer(Object element) {
        return null;
    }
}
