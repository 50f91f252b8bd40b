// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package f;

/** A result callback. */
public interface b_2 {
    void g(Object result);
}
