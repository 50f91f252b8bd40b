// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package c2;

/** A running work wrapper. */
public class e0_2 {
    public Object a_3;
}
