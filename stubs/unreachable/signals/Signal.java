// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package signals;

/** A signal offered to a channel. */
public class Signal {
}
