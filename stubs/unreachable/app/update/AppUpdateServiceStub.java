// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.update;

/** The update service's binder stub. */
public final class AppUpdateServiceStub {
    public static AppUpdateService asInterface(android.os.IBinder binder) {
        return null;
    }
}
