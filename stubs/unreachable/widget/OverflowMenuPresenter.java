// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package widget;

/** An overflow menu presenter. */
public class OverflowMenuPresenter {
    public boolean showOverflowMenu() {
        return false;
    }
}
