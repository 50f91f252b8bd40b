// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package d4;

/** The location service proxy. */
public class c0_2 extends a4.a_2 {
}
