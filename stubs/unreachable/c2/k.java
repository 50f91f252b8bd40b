// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package c2;

/** The token of started work. */
public class k {
}
