// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.update;

/** The update service's binder proxy. */
public class AppUpdateServiceProxy implements AppUpdateService {
    public void requestAppUpdateInfo(String packageName, android.os.Bundle params, UpdateInfoListener listener) {
    }
}
