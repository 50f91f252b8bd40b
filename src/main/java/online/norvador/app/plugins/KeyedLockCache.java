/*
 * Each call stores a new lock Object under the tag and returns it. The static insertion-ordered
 * map keeps at most 64 tags by evicting the oldest inserted one, and calls are serialized on the
 * class.
 */
package online.norvador.app.plugins;

import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class KeyedLockCache {
    public static final LinkedHashMap locks = new LinkedHashMap();

    public static synchronized Object obtainLock(String tag) {
        // Evict the oldest lock once the cache is full.
        if (locks.size() >= 64) {
            Iterator keyIterator = locks.keySet().iterator();
            Object firstKey = keyIterator.next();
            locks.remove(firstKey);
        }
        Object newLock = new Object();
        locks.put(tag, newLock);
        return newLock;
    }
}
