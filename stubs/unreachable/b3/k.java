// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package b3;

/** A held value. */
public class k {
    public Object a;
}
