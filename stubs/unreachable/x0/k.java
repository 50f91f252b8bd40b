// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package x0;

/** The callback of a font load. */
public class k {
    public k(p5.b_2 callback, java.util.concurrent.Executor executor) {
    }
}
