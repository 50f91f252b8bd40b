// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package sqlite;

/** A writable database. */
public class WritableDatabase {
    public boolean inTransaction() {
        return false;
    }

    public void beginTransaction() {
    }

    public void setTransactionSuccessful() {
    }

    public void endTransaction() {
    }
}
