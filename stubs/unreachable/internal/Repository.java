// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package internal;

/** The metrics repository. */
public class Repository {
}
