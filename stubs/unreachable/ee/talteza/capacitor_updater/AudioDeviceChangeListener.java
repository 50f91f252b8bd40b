// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ee.talteza.capacitor_updater;

/** The updater subtype DownloadTask casts to for a direct update. */
public class AudioDeviceChangeListener extends CapacitorUpdater {
}
