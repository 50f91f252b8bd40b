// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package p3;

/** A component dependency. */
public class h_2 {
}
