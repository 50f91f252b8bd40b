// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package s9;

/** A reactive subscription. */
public class g_2 {
}
