// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.update;

/** A completion callback chosen by kind. */
public class CompletionCallback {
    public CompletionCallback(reactive.Emitter emitter, int kind) {
    }
}
