package online.norvador.app.plugins;

import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class KeyedLockCache {
    public static final LinkedHashMap locks = new LinkedHashMap();

    public static synchronized Object obtainLock(String tag) {
        LinkedHashMap lockMap = locks;
        // Evict the oldest lock once the cache is full.
        if (lockMap.size() >= 64) {
            // In insertion order the first key is the oldest tag. Putting an existing tag again
            // keeps its old position.
            Iterator keyIterator = lockMap.keySet().iterator();
            Object firstKey = keyIterator.next();
            lockMap.remove(firstKey);
        }
        Object newLock = new Object();
        lockMap.put(tag, newLock);
        return newLock;
    }
}
