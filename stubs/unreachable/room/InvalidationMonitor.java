// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package room;

import android.database.Cursor;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** A table invalidation tracker, with its table lookup and live data container. */
public class InvalidationMonitor {
    public Database database;
    public final AtomicBoolean pendingRefresh = new AtomicBoolean();
    public final Iterable observers = new ArrayList();
    public androidx.sqlite.db.SupportSQLiteStatement cleanupStatement;
    public LiveDataContainer liveDataContainer;
    public java.util.Map tableIdLookup;

    public String[] resolveViews(String[] tableNames) {
        return null;
    }

    public boolean ensureInitialized() {
        return false;
    }

    /** The tracked database. */
    public static class Database {
        public final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

        public OpenHelper getOpenHelper() {
            return null;
        }

        public Cursor query(androidx.sqlite.db.SupportSQLiteQuery query) {
            return null;
        }
    }

    /** The database's open helper. */
    public static class OpenHelper {
        public androidx.sqlite.db.SupportSQLiteDatabase getWritableDatabase() {
            return null;
        }
    }
}
