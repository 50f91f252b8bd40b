// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package y6;

/** A unit value. */
public class j {
}
