// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.dispatch;

/** Extras for started work. */
public class WorkExtras {
}
