// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package work;

/** The query that computes the tagged work infos. */
public class WorkInfoQuery {
    public WorkInfoQuery(WorkSpecQueries dao, androidx.room.RoomSQLiteQuery query, int kind) {
    }
}
