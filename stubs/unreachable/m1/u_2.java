// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package m1;

/** Live data backed by a database query. */
public class u_2 {
    public u_2(androidx.work.impl.WorkDatabase_Impl database, k2.v_2 container, k2.s_2 compute, String[] tables) {
    }

    public void d(Object observer) {
    }
}
