// Stand-in for the RuStore app-update SDK's install-state observers (the SDK is not served by any
// registry here): becomes the holder's sink and hands each new state to every listener.
package observer;

import flow.StateSink;
import java.util.concurrent.CopyOnWriteArraySet;
import listener.InstallStateListener;
import ru.rustore.sdk.appupdate.model.InstallState;
import state.StateHolder;

public final class ObserverList implements StateSink {
    private final CopyOnWriteArraySet<InstallStateListener> listeners = new CopyOnWriteArraySet<>();

    public ObserverList(int kind, StateHolder holder) {
        holder.sink = this;
    }

    public void add(InstallStateListener listener) {
        listeners.add(listener);
    }

    public void remove(InstallStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void emit(Object value) {
        for (InstallStateListener listener : listeners) {
            listener.onStateUpdated((InstallState) value);
        }
    }
}
