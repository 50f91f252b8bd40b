// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package drag;

/** A drag helper. */
public class DragHelper {
    public void setDragState(int state) {
    }

    public boolean continueSettling() {
        return false;
    }
}
