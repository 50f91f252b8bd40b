// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package view;

import java.util.WeakHashMap;

/** View helpers. */
public final class ViewHelper {
    public static WeakHashMap animatorMap;
}
