// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package logging;

/** Logs a failure: a message and its exception. */
public final class FailureLog {
    public static void error(Exception e, StringBuilder message, ee.talteza.capacitor_updater.PluginLogger logger) {
    }
}
