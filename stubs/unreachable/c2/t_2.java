// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package c2;

/** The work manager. */
public class t_2 {
    public Db g;
    public k2.i_2 h;

    public static t_2 w(android.content.Context context) {
        return null;
    }

    /** The work database. */
    public static class Db {
        public k2.t_2 u() {
            return null;
        }
    }
}
