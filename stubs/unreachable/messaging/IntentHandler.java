// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package messaging;

/** Handles a delivered intent. */
public interface IntentHandler {
    void handle(android.content.Intent intent);
}
