// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package stats;

/** A wake lock with a timeout. */
public class TimedWakeLock {
    public final Object syncLock = new Object();
    public String tag;
    public int holdCount;

    public boolean isHeld() {
        return false;
    }

    public void clearHolders() {
    }

    public void release() {
    }
}
