// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package room;

/** Live data backed by a database query. */
public class TrackingLiveData {
    public TrackingLiveData(androidx.work.impl.WorkDatabase_Impl database, LiveDataContainer container, work.WorkInfoQuery compute, String[] tables) {
    }

    public void observeForever(Object observer) {
    }
}
