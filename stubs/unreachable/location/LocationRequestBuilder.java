// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package location;

import android.os.WorkSource;

/** A location request builder. */
public class LocationRequestBuilder {
    public long durationMillis;
    public int throttleBehavior;
    public boolean waitForAccurateLocation;
    public boolean bypass;
    public WorkSource workSource;

    public LocationRequestBuilder(int priority, long intervalMillis) {
    }

    public void setGranularity(int granularity) {
    }

    public void setMaxUpdateAgeMillis(long maxUpdateAgeMillis) {
    }

    public void setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
    }

    public Object build() {
        return null;
    }
}
