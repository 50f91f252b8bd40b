// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package bridge;

/** A message queue with the bridge mode fields the glue reads. */
public class NativeToJsMessageQueue {
    /** The online-events bridge mode. */
    public static class OnlineEventsBridgeMode {
        public Object delegate;
        public boolean online;
        public boolean ignoreNextFlush;
    }
}
