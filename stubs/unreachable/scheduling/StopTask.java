// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package scheduling;

/** Stops started work through its launcher. */
public class StopTask {
    public androidx.work.impl.WorkLauncher launcher;
}
