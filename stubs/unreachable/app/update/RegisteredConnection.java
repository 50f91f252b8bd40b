// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.update;

/** One registered service connection. */
public class RegisteredConnection {
}
