// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package b3;

/** A transport context. */
public class j {
    public String a;
}
