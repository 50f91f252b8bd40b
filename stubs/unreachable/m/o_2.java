// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package m;

/** A menu item. */
public class o_2 {
}
