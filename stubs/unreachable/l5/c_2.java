// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package l5;

/** A lazy value provider. */
public interface c_2 {
    Object d_4();
}
