// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.update;

/** A connection that starts an update flow. */
public class CallStartTicket {
    public CallStartTicket(android.content.Context context, String packageName, CompletionCallback onComplete, EmitterCallback onError, int kind) {
    }
}
