// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package store;

/** An update waiting for its acknowledgement. */
public class PendingUpdate {
    public concurrency.CompletionHandle ack;
}
