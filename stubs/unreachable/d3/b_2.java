// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package d3;

/** A value provider. */
public interface b_2 {
    Object get();
}
