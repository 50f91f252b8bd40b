// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package k2;

/** The live data container of a database. */
public class v_2 {
    public Object b;
}
