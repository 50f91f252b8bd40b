// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package u9;

/** A reactive source. */
public class f_2 {
}
