// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package p;

/** An entry of f_2. */
public class c_2 {
    public Object c;
    public c_2 d;
    public c_2 e;

    public c_2(Object key, Object value) {
    }
}
