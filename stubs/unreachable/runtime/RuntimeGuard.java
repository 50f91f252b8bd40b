// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package runtime;

/** A runtime guard. */
public class RuntimeGuard {
}
