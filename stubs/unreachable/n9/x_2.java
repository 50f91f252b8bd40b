// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package n9;

/** A metrics SDK action. */
public class x_2 {
    public Object a() {
        return null;
    }
}
