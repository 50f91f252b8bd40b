// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package x0;

/** The font metadata loader. */
public class p_2 {
    public final Object d = new Object();
    public Object f;

    public void a(k loader) {
    }
}
