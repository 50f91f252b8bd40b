// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package handles;

/** One registration in a Registry. */
public class Registration {
}
