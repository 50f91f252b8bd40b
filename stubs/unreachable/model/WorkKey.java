// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package model;

/** The key of a piece of work. */
public class WorkKey {
}
