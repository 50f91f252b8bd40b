// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package k2;

/** A work id with its generation. */
public class j {
    public String a;
}
