// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package core;

/** Reads the throwable of a failed result. */
public final class Outcome {
    public static Throwable exceptionOf(Object outcome) {
        return null;
    }
}
