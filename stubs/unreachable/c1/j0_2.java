// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package c1;

/** A pending permission request. */
public class j0_2 {
    public String b;
    public int c;
}
