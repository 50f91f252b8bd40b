// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package u;

/** A future holder. */
public class l_2 {
    public java.util.concurrent.Future c;
}
