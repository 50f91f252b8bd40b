// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package androidx.lifecycle;

/** Live data that merges sources. */
public class SourceMediator {
    public collections.EntryMap sources;
    public collections.EntryMap observers = new collections.EntryMap();
    public int activeCount;
}
