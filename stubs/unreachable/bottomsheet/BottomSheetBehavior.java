// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package bottomsheet;

/** A bottom sheet behaviour with the members the glue reads. */
public class BottomSheetBehavior {
    public drag.DragHelper viewDragHelper;
    public int state;

    public void setStateInternal(int state) {
    }
}
