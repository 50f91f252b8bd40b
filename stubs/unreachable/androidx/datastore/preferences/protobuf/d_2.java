// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package androidx.datastore.preferences.protobuf;

/** Logging and hashing helpers. */
public final class d_2 {
    public static void o(Exception e, StringBuilder message, ee.talteza.capacitor_updater.PluginLogger logger) {
    }
}
