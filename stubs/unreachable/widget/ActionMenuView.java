// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package widget;

/** An action menu view with the field the glue reads. */
public class ActionMenuView {
    public OverflowMenuPresenter presenter;
}
