// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package i3;

/** An executor that runs transport tasks. */
public class h_2 {
    public void l(Runnable task) {
    }
}
