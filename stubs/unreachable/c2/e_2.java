// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package c2;

/** The work processor that tracks running work by id. */
public class e_2 {
    public static String l;
    public final Object k = new Object();
    public final java.util.ArrayList j = new java.util.ArrayList();

    public Object c(String workSpecId) {
        return null;
    }

    public void b(String workSpecId) {
    }

    public void f(k token, app.dispatch.WorkExtras extras) {
    }
}
