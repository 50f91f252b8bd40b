// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package collections;

/** An entry of EntryMap. */
public class MapEntry {
    public Object value;
    public MapEntry next;
    public MapEntry previous;

    public MapEntry(Object key, Object value) {
    }
}
