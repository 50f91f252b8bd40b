// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package room;

/** The live data container of a database. */
public class LiveDataContainer {
    public Object database;
}
