// Stand-in for the RuStore app-update SDK's Task (the SDK is not served by any registry here):
// runs its source once and hands the one result or error to the listeners on the main thread.
package handles;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;
import reactive.Emitter;

public final class TaskHandle extends Emitter {
    private final List<Function1> successListeners = new ArrayList<>();
    private final List<Function1> failureListeners = new ArrayList<>();
    private boolean done;
    private Object result;
    private Throwable error;

    /** The source gets this task as its emitter; a source that throws fails the task. */
    public TaskHandle(Function1 source) {
        try {
            source.invoke(this);
        } catch (Throwable thrown) {
            onError(thrown);
        }
    }

    @Override
    public void onSuccess(Object value) {
        finish(value, null);
    }

    @Override
    public void onError(Throwable thrown) {
        finish(null, thrown);
    }

    /** Either listener may be null. Listeners added after the outcome still get it. */
    public void addListeners(Function1 onSuccess, Function1 onFailure) {
        synchronized (this) {
            if (onSuccess != null) {
                successListeners.add(onSuccess);
            }
            if (onFailure != null) {
                failureListeners.add(onFailure);
            }
        }
        deliver();
    }

    private void finish(Object value, Throwable thrown) {
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
            result = value;
            error = thrown;
        }
        deliver();
    }

    private void deliver() {
        List<Function1> ready;
        Object outcome;
        synchronized (this) {
            if (!done) {
                return;
            }
            ready = new ArrayList<>(error == null ? successListeners : failureListeners);
            successListeners.clear();
            failureListeners.clear();
            outcome = error == null ? result : error;
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (Function1 listener : ready) {
            main.post(() -> listener.invoke(outcome));
        }
    }
}
