// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package k2;

/** The query that computes the tagged work infos. */
public class s_2 {
    public s_2(t_2 dao, m1.s_2 query, int kind) {
    }
}
