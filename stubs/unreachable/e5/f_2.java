// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package e5;

/** A component dependency. */
public class f_2 {
}
