// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package appcompat;

/** A cascading menu entry. */
public class CascadingMenuInfo {
    public androidx.appcompat.view.menu.MenuBuilder menu;
}
