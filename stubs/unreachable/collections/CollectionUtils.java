// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package collections;

/** Removes an element from a collection. */
public final class CollectionUtils {
    public static boolean remove(Object collection, Object element) {
        return false;
    }
}
