/*
 * Keeps the current install state, starting from the empty state, along with an observer list
 * built over that holder.
 */
package app.update;

import observer.ObserverList;
import ru.rustore.sdk.appupdate.model.InstallState;
import state.StateHolder;

public final class InstallStateStore {
    public final StateHolder stateHolder = new StateHolder(InstallState.Companion.empty$sdk_public_appupdate_release());
    public final ObserverList observers = new ObserverList(26, stateHolder);
}
