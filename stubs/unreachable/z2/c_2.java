// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package z2;

/** A backend that decorates events. */
public class c_2 {
    public b3.i_2 a(b3.i_2 event) {
        return null;
    }
}
