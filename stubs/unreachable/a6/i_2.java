// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package a6;

import android.content.Context;

/** A component built from a Context. */
public class i_2 {
    public i_2(Context context, p3.h_2 first, e5.f_2 second, int version) {
    }
}
