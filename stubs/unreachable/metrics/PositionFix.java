// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package metrics;

/** The service binder source of the metrics SDK. */
public class PositionFix {
    public android.content.Context context;

    public static void bind(android.content.Context context, app.update.EmitterCallback onError, android.content.ServiceConnection connection) {
    }
}
