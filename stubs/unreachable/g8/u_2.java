// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package g8;

/** An HTTP response. */
public class u_2 {
}
