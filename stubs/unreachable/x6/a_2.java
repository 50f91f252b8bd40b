// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package x6;

/** A value provider. */
public interface a_2 {
    Object get();
}
