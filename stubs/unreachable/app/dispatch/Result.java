// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.dispatch;

/** The worker result that FailureResult extends. */
public abstract class Result {
}
