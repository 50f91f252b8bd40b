// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ee.talteza.capacitor_updater;

/** The logger DownloadTask writes to. */
public class PluginLogger {
    public void info(String message) {
    }

    public void debug(String message) {
    }

    public void error(String message) {
    }
}
