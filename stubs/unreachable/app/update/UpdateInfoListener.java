// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.update;

/** The callback the update service answers an info request through. */
public class UpdateInfoListener {
    public UpdateInfoListener(UpdateServiceConnection connection, UpdateServiceConnection owner) {
    }
}
