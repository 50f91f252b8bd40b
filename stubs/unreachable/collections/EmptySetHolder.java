// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package collections;

import java.util.Collections;
import java.util.Set;

/** The empty set. */
public final class EmptySetHolder {
    public static final Set INSTANCE = Collections.emptySet();
}
