// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package m7;

/** A two-argument function. */
public interface p_2 {
}
