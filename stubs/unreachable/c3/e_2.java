// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package c3;

/** A transport backend. */
public interface e_2 {
}
