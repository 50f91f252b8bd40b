// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package n;

/** A page change listener. */
public interface w0_2 {
    void h(int state);

    void m(int position);

    void o(int position, float offset);
}
