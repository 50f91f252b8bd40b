// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package controllers;

/** Holds a state tracker. */
public class TrackerController {
    public trackers.StateTracker tracker;
}
