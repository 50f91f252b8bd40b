// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package x0;

/** A font request. */
public class q {
    public p_2 a;
}
