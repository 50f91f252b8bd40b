// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package r3;

/** A listener key. */
public class i_2 {
}
