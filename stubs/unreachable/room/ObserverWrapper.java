// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package room;

import java.util.Set;

/** An invalidation observer. */
public class ObserverWrapper {
    public void notifyByTableIds(Set tableIds) {
    }
}
