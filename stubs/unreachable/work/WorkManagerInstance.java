// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package work;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

/** The work manager with its database and task executor. */
public class WorkManagerInstance {
    public Database workDatabase;
    public TaskExecutor workTaskExecutor;

    public static WorkManagerInstance getInstance(android.content.Context context) {
        return null;
    }

    /** The work database. */
    public static class Database {
        public WorkSpecQueries workSpecDao() {
            return null;
        }
    }
}
