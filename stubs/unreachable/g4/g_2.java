// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package g4;

import android.os.WorkSource;

/** A current location request. */
public class g_2 {
    public long b;
    public int c;
    public int d;
    public long e;
    public boolean f;
    public int g;
    public WorkSource h;
}
