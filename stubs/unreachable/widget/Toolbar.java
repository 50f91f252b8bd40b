// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package widget;

/** A toolbar with the field the glue reads. */
public class Toolbar {
    public ActionMenuView menuView;
}
