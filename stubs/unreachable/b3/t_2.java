// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package b3;

/** A mapping function. */
public class t_2 {
}
