// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package location;

/** The location service proxy. */
public class LocationServiceProxy extends BinderProxy {
}
