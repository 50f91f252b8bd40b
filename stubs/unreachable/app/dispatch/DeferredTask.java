// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.dispatch;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/** The transport step run in the scheduler's synchronization guard. */
public class DeferredTask implements SynchronizationGuard.CriticalSection<Object> {
    public DeferredTask(transport.EventScheduler scheduler, TransportContext transportContext, EventInternal event, int kind) {
    }

    @Override
    public Object execute() {
        return null;
    }
}
