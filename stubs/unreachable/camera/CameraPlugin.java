// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package camera;

/** The camera plugin whose picked images are returned. */
public class CameraPlugin {
    public static void c(CameraPlugin plugin, com.getcapacitor.PluginCall call, java.util.List images) {
    }
}
