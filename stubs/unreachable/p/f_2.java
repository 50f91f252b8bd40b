// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package p;

/** An insertion-ordered map walked by its entries. */
public class f_2 {
    public c_2 b;
    public c_2 c;
    public int e;

    public c_2 a(Object key) {
        return null;
    }
}
