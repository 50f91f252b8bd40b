// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package k2;

/** The work task executor. */
public class i_2 {
}
