// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package helpers;

/** An empty extension. */
public class Extension {
}
