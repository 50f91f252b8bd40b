// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package k2;

/** The work spec table access. */
public class t_2 {
    public Db a_3;

    /** The database behind it. */
    public static class Db {
        public m1.n_2 e;
    }
}
