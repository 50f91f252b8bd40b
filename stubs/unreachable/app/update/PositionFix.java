// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.update;

/** The update service's binder source. */
public class PositionFix {
    public android.content.Context context;
    public UpdateDependencies dependencies;
}
