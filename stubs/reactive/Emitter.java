// Stand-in for the RuStore app-update SDK's task emitter (the SDK is not served by any registry
// here): a task's source hands its one result or error to it.
package reactive;

public abstract class Emitter {
    public abstract void onSuccess(Object value);

    public abstract void onError(Throwable error);
}
