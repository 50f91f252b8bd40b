// Stand-in for the RuStore app-update SDK's install-state listener (the SDK is not served by any
// registry here).
package listener;

import ru.rustore.sdk.appupdate.model.InstallState;

public interface InstallStateListener {
    void onStateUpdated(InstallState installState);
}
