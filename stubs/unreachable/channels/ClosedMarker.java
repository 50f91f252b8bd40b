// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package channels;

/** What a closed queue yields. */
public class ClosedMarker {
}
