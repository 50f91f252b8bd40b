// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.savedstate;

/** The marker ParcelableSuperState uses for "no super state". */
public final class EmptyState extends ParcelableSuperState {
}
