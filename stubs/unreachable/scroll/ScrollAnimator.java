// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package scroll;

/** A scroll ramp animator. */
public class ScrollAnimator {
    public long startTime;
    public long stopTime;
    public long lastTime;
    public long rampDownDuration;
    public float stopValue;
    public float targetVelocityY;

    public float getValueAt(long time) {
        return 0.0F;
    }
}
