// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package g3;

/** The transport scheduler. */
public class a_2 {
    public static java.util.logging.Logger f;
    public Backends c;
    public j3.c_2 e;

    /** The registered backends. */
    public static class Backends {
        public c3.e_2 a(String name) {
            return null;
        }
    }
}
