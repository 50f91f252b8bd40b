// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package r3;

/** A remote call run against a client. */
public interface m_2 {
    void accept(Object client, Object taskSource);
}
