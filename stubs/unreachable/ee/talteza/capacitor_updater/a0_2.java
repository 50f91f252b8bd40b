// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ee.talteza.capacitor_updater;

/** The file checksum helper. */
public final class a0_2 {
    public static String a(java.io.File file) {
        return null;
    }
}
