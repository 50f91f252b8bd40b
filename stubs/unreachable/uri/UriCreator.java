// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package uri;

/** Creates URIs. */
public class UriCreator {
}
