// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package view;

/** The view an attach task works on. */
public class HostView {
}
