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
}
