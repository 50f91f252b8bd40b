// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package k0;

/** A delayed menu hover action. */
public class s0 implements Runnable {
    public s0(Object host, m.f_2 entry, android.view.MenuItem item, androidx.appcompat.view.menu.MenuBuilder menu) {
    }

    @Override
    public void run() {
    }
}
