// Stand-in for the RuStore app-update SDK's task emitter (the SDK is not served by any registry
// here): a task's source hands its one result or error to it.
package reactive;

public abstract class Emitter {
    /** Read only by analytics.CallbackHandler, which no job reaches. */
    public final java.util.concurrent.atomic.AtomicBoolean disposed = new java.util.concurrent.atomic.AtomicBoolean();
    public final java.util.concurrent.atomic.AtomicReference<Object> cancellation = new java.util.concurrent.atomic.AtomicReference<>();

    public abstract void onSuccess(Object value);

    public abstract void onError(Throwable error);
}
