// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ee.talteza.capacitor_updater;

/** The updater's logger. */
public class d0_2 {
    public void a(String message) {
    }
}
