// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package e5;

/** A value. */
public interface d_2 {
}
