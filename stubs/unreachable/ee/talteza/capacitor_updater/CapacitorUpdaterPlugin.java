// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ee.talteza.capacitor_updater;

/** The live-update plugin the updater glue reads. */
public class CapacitorUpdaterPlugin {
    public CapacitorUpdater implementation;

    public static PluginLogger getLogger(CapacitorUpdaterPlugin plugin) {
        return null;
    }

    public static Integer getAppReadyTimeout(CapacitorUpdaterPlugin plugin) {
        return null;
    }

    public static String getUpdateUrl(CapacitorUpdaterPlugin plugin) {
        return null;
    }

    public static void checkAppReady(CapacitorUpdaterPlugin plugin) {
    }

    public static void finishAppReadyCheck(CapacitorUpdaterPlugin plugin) {
    }

    public static void v(Number delay, Runnable action) {
    }

    public static void p(CapacitorUpdaterPlugin plugin, String value) {
    }

    public static void j(CapacitorUpdaterPlugin plugin, java.net.URL url) {
    }

    public static void M(CapacitorUpdaterPlugin plugin, b_2 bundle) {
    }

    public static void i(CapacitorUpdaterPlugin plugin, String value, com.getcapacitor.PluginCall call) {
    }

    public static void l(CapacitorUpdaterPlugin plugin, com.getcapacitor.PluginCall call, Boolean flag) {
    }

    public static void x(CapacitorUpdaterPlugin plugin, java.util.concurrent.atomic.AtomicReference reference, java.util.concurrent.Semaphore semaphore) {
    }

    public static Object N(CapacitorUpdaterPlugin plugin, java.util.HashMap payload) {
        return null;
    }

    /**
     * Empty here, so every event is dropped; Capacitor's plugin notifyListeners instead sends the
     * data to the JavaScript listeners registered under that event name.
     */
    public void notifyListeners(String eventName, Object data) {
    }
}
