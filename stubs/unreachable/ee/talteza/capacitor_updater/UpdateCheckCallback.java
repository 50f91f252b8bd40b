// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ee.talteza.capacitor_updater;

/** The callback of a periodic update check. */
public class UpdateCheckCallback {
    public UpdateCheckCallback(UpdateCheckTask task) {
    }
}
