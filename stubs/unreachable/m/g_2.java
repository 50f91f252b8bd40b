// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package m;

import android.os.Handler;
import java.util.ArrayList;

/** A cascading menu popup. */
public class g_2 {
    public Handler g;
    public ArrayList i;
}
