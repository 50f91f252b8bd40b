// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package y6;

/** A failed result. */
public class f_2 {
}
