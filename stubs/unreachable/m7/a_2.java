// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package m7;

/** A function of no arguments. */
public interface a_2 {
    Object a();
}
