// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package transport;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/** The transport scheduler's logger, backend registry and synchronization guard. */
public class EventScheduler {
    public static java.util.logging.Logger LOGGER;
    public BackendRegistry backendRegistry;
    public SynchronizationGuard guard;
}
