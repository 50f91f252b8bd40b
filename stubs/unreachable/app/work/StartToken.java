// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.work;

/** The token of a started piece of work. */
public class StartToken {
}
