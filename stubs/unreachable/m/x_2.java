// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package m;

/** A menu presenter callback. */
public interface x_2 {
    void b(m_2 menu, boolean allMenusAreClosing);

    boolean k(m_2 menu);
}
