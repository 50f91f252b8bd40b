// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.dispatch;

/** The worker data that FailureResult carries. */
public final class Data {
    public static final Data EMPTY = new Data();
}
