// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ee.talteza.capacitor_updater;

/** The bundle states DownloadTask records. */
public enum BundleStatus {
    PENDING,
    ERROR
}
