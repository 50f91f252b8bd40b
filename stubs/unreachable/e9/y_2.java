// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package e9;

/** The emoji loader configuration. */
public class y_2 {
    public Object a;
}
