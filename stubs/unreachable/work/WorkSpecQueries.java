// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package work;

/** The work spec table access. */
public class WorkSpecQueries {
    public Database database;

    /** The database behind it. */
    public static class Database {
        public room.InvalidationMonitor invalidationTracker;
    }
}
