// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ee.talteza.capacitor_updater;

/** The download service's static settings. */
public class DownloadService {
    public static PluginLogger logger;
    public static String pluginVersion;
    public static String appId;
    public static String osVersion;
}
