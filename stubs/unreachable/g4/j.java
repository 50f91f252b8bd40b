// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package g4;

import android.os.WorkSource;

/** A location request builder. */
public class j {
    public long e;
    public int k;
    public boolean h;
    public boolean l;
    public WorkSource m;

    public j(int priority, long intervalMillis) {
    }

    public void b(int granularity) {
    }

    public void c(long maxUpdateAgeMillis) {
    }

    public void d(long minUpdateIntervalMillis) {
    }

    public Object a() {
        return null;
    }
}
