// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package z7;

/** A data flow. */
public interface g_2 {
}
