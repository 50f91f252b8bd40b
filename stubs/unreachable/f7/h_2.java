// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package f7;

/** A continuation. */
public interface h_2 {
}
