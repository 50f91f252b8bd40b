// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package a2;

/** A completion listener chosen by kind. */
public class k {
    public k(int kind, Object target) {
    }
}
