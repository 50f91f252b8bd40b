/*
 * Turns install-state broadcasts into updates of the store's StateHolder. The extras are parsed
 * into an InstallState, and a state that differs from the held one is stored and emitted to the
 * holder's sink.
 */
package app.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import kotlin.jvm.internal.Intrinsics;
import ru.rustore.sdk.appupdate.model.InstallState;
import state.StateHolder;

public final class InstallStateReceiver extends BroadcastReceiver {

    public final InstallStateStore store;

    public InstallStateReceiver(InstallStateStore store) {
        this.store = store;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        Bundle extras = intent.getExtras();
        // Intents without extras, and extras that parse to null, are ignored and leave the held
        // state untouched.
        if (extras != null) {
            InstallState state = InstallState.Companion.of$sdk_public_appupdate_release(extras);
            if (state != null) {
                StateHolder holder = this.store.stateHolder;
                // Publish only when the state actually changes.
                synchronized (holder.lock) {
                    // Assigning and emitting under the same lock keeps emissions in the order the
                    // values were set.
                    if (!Intrinsics.areEqual(state, holder.value)) {
                        holder.value = state;
                        holder.sink.emit(state);
                    }
                }
            }
        }
    }
}
