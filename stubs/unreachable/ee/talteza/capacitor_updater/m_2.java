// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ee.talteza.capacitor_updater;

/** The update task that holds the plugin. */
public class m_2 {
    public CapacitorUpdaterPlugin C;
}
