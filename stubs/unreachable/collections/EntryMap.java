// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package collections;

/** An insertion-ordered map walked by its entries. */
public class EntryMap {
    public MapEntry start;
    public MapEntry end;
    public int size;

    public MapEntry get(Object key) {
        return null;
    }
}
