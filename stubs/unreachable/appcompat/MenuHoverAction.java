// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package appcompat;

/** A delayed menu hover action. */
public class MenuHoverAction implements Runnable {
    public MenuHoverAction(Object host, CascadingMenuInfo entry, android.view.MenuItem item, androidx.appcompat.view.menu.MenuBuilder menu) {
    }

    @Override
    public void run() {
    }
}
