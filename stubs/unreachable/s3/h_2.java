// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package s3;

/** A cancel token. */
public interface h_2 {
}
