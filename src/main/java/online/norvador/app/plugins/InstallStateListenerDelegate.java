package online.norvador.app.plugins;

import listener.InstallStateListener;

import ru.rustore.sdk.appupdate.model.InstallState;

/**
 * Hands each install state from the update manager to the plugin's installStateChanged event.
 */
public final class InstallStateListenerDelegate implements InstallStateListener {
    public final RuStoreUpdatePlugin plugin;

    public InstallStateListenerDelegate(RuStoreUpdatePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onStateUpdated(InstallState installState) {
        RuStoreUpdatePlugin.onInstallStateUpdate(this.plugin, installState);
    }
}
