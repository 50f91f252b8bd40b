// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package androidx.lifecycle;

/** A runnable chosen by kind. */
public class h0_2 implements Runnable {
    public h0_2(int kind, Object target) {
    }

    @Override
    public void run() {
    }
}
