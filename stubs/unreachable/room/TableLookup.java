// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package room;

/** The database invalidation tracker's table lookup and live data container. */
public class TableLookup {
    public LiveDataContainer liveDataContainer;
    public java.util.Map tableIdLookup;

    public String[] resolveViews(String[] tableNames) {
        return null;
    }
}
