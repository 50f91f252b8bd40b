// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.work;

/** The work runtime that cancels work by id. */
public class WorkRuntime {
}
