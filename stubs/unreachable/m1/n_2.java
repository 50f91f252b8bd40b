// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package m1;

/** The database invalidation tracker. */
public class n_2 {
    public k2.v_2 j_2;
    public java.util.Map d;

    public String[] d(String[] tableNames) {
        return null;
    }
}
