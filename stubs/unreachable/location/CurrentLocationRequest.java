// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package location;

import android.os.WorkSource;

/** A current location request. */
public class CurrentLocationRequest {
    public long maxUpdateAgeMillis;
    public int granularity;
    public int priority;
    public long durationMillis;
    public boolean bypass;
    public int throttleBehavior;
    public WorkSource workSource;
}
