// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package controllers;

/** A listener of a state tracker. */
public interface TrackerListener {
}
