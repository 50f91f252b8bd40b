// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package schedulers;

/** The background scheduler. */
public final class BackgroundSchedulers {
    public static Object get() {
        return null;
    }
}
