// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package k0;

import java.util.WeakHashMap;

/** View helpers. */
public final class j0_2 {
    public static WeakHashMap a;
}
