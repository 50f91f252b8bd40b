// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package j3;

/** The scheduler's executor. */
public interface c_2 {
}
