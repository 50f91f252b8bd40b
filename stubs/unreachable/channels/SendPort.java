// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package channels;

/** The sending side of a channel. */
public interface SendPort {
}
