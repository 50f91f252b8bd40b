// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package a0;

import android.os.Handler;
import android.os.Looper;

/** Creates an async main-looper Handler. */
public final class a_2 {
    public static Handler a(Looper looper) {
        return null;
    }
}
