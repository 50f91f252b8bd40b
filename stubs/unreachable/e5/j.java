// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package e5;

/** A value that is passed on unchanged. */
public class j implements d_2 {
}
