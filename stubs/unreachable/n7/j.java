// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package n7;

/** A function object base class. */
public class j {
}
