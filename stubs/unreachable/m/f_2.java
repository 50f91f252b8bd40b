// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package m;

/** A cascading menu entry. */
public class f_2 {
    public androidx.appcompat.view.menu.MenuBuilder b;
}
