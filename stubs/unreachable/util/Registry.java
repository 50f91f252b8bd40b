// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package util;

/** A registry that registrations are removed from. */
public class Registry {
    public void remove(handles.Registration registration) {
    }
}
