// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package concurrent;

import java.util.logging.Logger;

/** A job runner. */
public class JobRunner {
    public static Logger logger;
    public Backend backend;

    public static void runJob(JobRunner runner, Job job) {
    }

    public Job awaitJobToRun() {
        return null;
    }

    /** The runner's backend. */
    public static class Backend {
        public Object executor;
    }
}
