// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package reactive;

/** A reactive source. */
public class Source {
}
