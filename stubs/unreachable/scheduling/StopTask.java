// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package scheduling;

/** Stops started work through its launcher. */
public class StopTask {
    public Launcher launcher;

    public static class Launcher {
        public void stopWork(app.work.StartToken token, int reason) {
        }
    }
}
